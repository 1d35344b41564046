/*
 * Bridges a Flutter UI to native Android features for a voice reminder app. It keeps one Flutter
 * engine cached under a fixed id and registers its wake method channel and two event channels once
 * per process. It then dispatches each method call by name to speech recognition, text-to-speech,
 * exact alarms, a listening service, vibration settings or lock-screen wake-up. Blocking work
 * (recognizer setup, listen start and buffer transcription) runs on new named threads; other calls
 * answer the Result inline or hand it to a callback object. State is shared through static fields:
 * the weak Activity reference is used for permission prompts and for showing over the lock screen,
 * and the channelsRegistered flag limits channel registration to one time.
 */
package jarvis.reminder.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import callback.TaggedCallback;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugins.GeneratedPluginRegistrant;

import com.jarvisreminder.jarvis_reminder.JarvisListenService;
import com.jarvisreminder.jarvis_reminder.JarvisSpeakReceiver;
import com.jarvisreminder.jarvis_reminder.MainActivity;

import compat.ServiceStarter;

import haptics.Vibration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.vosk.Recognizer;

import speech.DispatchRunnable;

import stream.TaggedStreamHandler;

import wake.WakeCallHandler;

import work.TaggedTask;

/**
 * Owns the cached Flutter engine and its method channels, plus a weak Activity
 * reference used to bring the app over the lock screen.
 */
public abstract class WakeBridge {
    /**
     * Key under which the single engine is stored in and looked up from the engine cache, so later
     * calls from any Context reuse the same engine.
     */
    private static final String ENGINE_ID = "jarvis_main";
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak so a destroyed Activity can be collected; every reader checks both the reference and
     * get() for null and skips the Activity-only steps when it is gone.
     */
    public static WeakReference<Activity> activityRef;
    public static EventSink eventSink;
    /**
     * Set on the first registration and never reset in this class, so registerChannels wires
     * channels at most once per process.
     */
    public static boolean channelsRegistered;

    /**
     * Returns the cached engine when one exists under ENGINE_ID, after a registerChannels call
     * that does nothing once the flag is set. Otherwise it initializes the Flutter loader
     * synchronously if needed, builds an engine on the application context, registers plugins and
     * channels, then caches it. The cache holder is created lazily because its static instance may
     * be null.
     */
    public static FlutterEngine getOrCreateEngine(Context context) {
        if (FlutterEngineCache.instance == null) {
            FlutterEngineCache.instance = new FlutterEngineCache();
        }
        FlutterEngine engine = FlutterEngineCache.instance.cachedEngines.get(ENGINE_ID);
        if (engine != null) {
            Context app = context.getApplicationContext();
            registerChannels(app, engine);
            return engine;
        }
        Context app = context.getApplicationContext();
        FlutterLoader engineLoader = FlutterInjector.instance().flutterLoader();
        // ensureInitializationComplete blocks until Flutter's native resources are loaded, and an
        // engine cannot be constructed before that.
        if (!engineLoader.initialized()) {
            engineLoader.startInitialization(app);
            engineLoader.ensureInitializationComplete(app, null);
        }
        engine = new FlutterEngine(app);
        GeneratedPluginRegistrant.registerWith(engine);
        registerChannels(app, engine);
        // Same null guard as at the top, repeated just before the put.
        if (FlutterEngineCache.instance == null) {
            FlutterEngineCache.instance = new FlutterEngineCache();
        }
        FlutterEngineCache.instance.cachedEngines.put(ENGINE_ID, engine);
        return engine;
    }

    /**
     * Attaches the wake method channel, handled by a WakeCallHandler built on the application
     * context, and the two event channels to the engine's binary messenger. The flag is set before
     * the channels are built, so a second call returns early even when it is given a different
     * engine.
     */
    public static void registerChannels(Context context, FlutterEngine engine) {
        DartExecutor executor = engine.getDartExecutor();
        if (channelsRegistered) {
            return;
        }
        channelsRegistered = true;
        Context app = context.getApplicationContext();
        new MethodChannel(executor.getBinaryMessenger(), "jarvis.reminder/wake").setMethodCallHandler(new WakeCallHandler(app));
        new EventChannel(executor.getBinaryMessenger(), "jarvis.reminder/wake_pcm").setStreamHandler(new TaggedStreamHandler(8));
        new EventChannel(executor.getBinaryMessenger(), "jarvis.reminder/vosk").setStreamHandler(new TaggedStreamHandler(9));
    }

    /**
     * Dispatches one Flutter call by method name; each branch completes the Result once, either
     * inline or through the object it hands the Result to. Missing arguments fall back to
     * defaults, and unknown names answer notImplemented.
     */
    public static void handleMethodCall(Context context, MethodCall call, Result result) {
        switch (call.method) {
            case "initVosk": {
                String zip = (String) call.argument("zipPath");
                // Recognizer setup runs on its own thread so the calling thread is not blocked;
                // the Result travels with the runnable.
                new Thread(new DispatchRunnable(2, context, result, zip), "jarvis-vosk-init").start();
                break;
            }
            case "startVoskListen": {
                Number timeoutArg = (Number) call.argument("timeoutMs");
                Number silenceArg = (Number) call.argument("silenceMs");
                // Example: with no timeoutMs and no silenceMs the starter gets 10000 ms and 1800
                // ms; a Dart double such as 2500.7 becomes 2500 through longValue.
                long timeout = timeoutArg == null ? 10000L : timeoutArg.longValue();
                long silence = silenceArg == null ? 1800L : silenceArg.longValue();
                new Thread(new RecognizerStarter(context, timeout, silence, result),
                        "jarvis-vosk-start").start();
                break;
            }
            case "stopVoskListen": {
                // Order matters here. Listening is cleared first and the final text is read. That
                // text is posted to the current listener on the main handler, tagged "final". Only
                // then is the recognizer closed, under recognizerLock, so the close never overlaps
                // other code holding that lock.
                VoskManager.listening = false;
                String transcript = VoskManager.finalText();
                EventSink sink = VoskManager.listener;
                if (sink != null) {
                    VoskManager.mainHandler.post(new DispatchRunnable(1, sink, transcript, "final"));
                }
                synchronized (VoskManager.recognizerLock) {
                    try {
                        Recognizer recognizer = VoskManager.recognizer;
                        if (recognizer != null) {
                            recognizer.close();
                        }
                    } catch (Exception ignored) { }
                    // Nulled even when close threw, so later calls never reuse a closed or failed
                    // recognizer.
                    VoskManager.recognizer = null;
                }
                // Flutter also receives the same transcript directly as this call's return value.
                result.success(transcript);
                break;
            }
            case "speakAndWait": {
                String text = (String) call.argument("text");
                // A null text becomes the empty string; alarm is true only for an explicit Boolean
                // true, so a missing value means false.
                if (text == null) text = "";
                Boolean alarm = (Boolean) call.argument("alarm");
                // The Result is passed into a TtsReply instead of being answered here, unlike the
                // plain speak branch below, which answers true right away.
                TtsManager.speak(context, text, Boolean.TRUE.equals(alarm), new TtsReply(result, 2));
                break;
            }
            case "speak": {
                String text = (String) call.argument("text");
                if (text == null) text = "";
                Boolean alarm = (Boolean) call.argument("alarm");
                TtsManager.speak(context, text, Boolean.TRUE.equals(alarm), new TaggedCallback(5));
                result.success(true);
                break;
            }
            case "getTtsVoices": {
                // Voice listing and warm-up both go through initTts and differ only in the tag
                // given to the TtsReply that carries the Result.
                TtsManager.initTts(context, new TtsReply(result, 1));
                break;
            }
            case "warmTts": {
                TtsManager.initTts(context, new TtsReply(result, 0));
                break;
            }
            case "setTtsVoice": {
                String locale = (String) call.argument("locale");
                // Defaults are locale es-ES, an empty name, rate 0.47 and pitch 1.0; numbers
                // arrive as any Number and are narrowed to float through double.
                if (locale == null) locale = "es-ES";
                String name = (String) call.argument("name");
                if (name == null) name = "";
                Number rateArg = (Number) call.argument("rate");
                Number pitchArg = (Number) call.argument("pitch");
                float rate = rateArg == null ? 0.47f : (float) rateArg.doubleValue();
                float pitch = pitchArg == null ? 1.0f : (float) pitchArg.doubleValue();
                // Settings are written to shared preferences asynchronously with apply; the engine
                // is reinitialized only when TtsManager reports ready, otherwise nothing is
                // restarted here.
                context.getApplicationContext().getSharedPreferences("jarvis_tts", Context.MODE_PRIVATE).edit()
                        .putString("voice_locale", locale).putString("voice_name", name)
                        .putFloat("speech_rate", rate).putFloat("voice_pitch", pitch).apply();
                if (TtsManager.ready) TtsManager.reinit(context);
                result.success(true);
                break;
            }
            case "scheduleSpeak": {
                Integer idObj = (Integer) call.argument("id");
                Number atMsObj = (Number) call.argument("atMillis");
                // A missing atMillis becomes 0, a wall-clock time in the past, which AlarmManager
                // fires at once.
                long atMs = atMsObj == null ? 0L : atMsObj.longValue();
                String text = (String) call.argument("text");
                if (text == null) text = "";
                int id = idObj != null ? idObj : 0;
                Intent intent = new Intent(context, JarvisSpeakReceiver.class);
                intent.putExtra("text", text);
                intent.putExtra("id", id);
                // The id is both the PendingIntent request code and an extra; with
                // FLAG_UPDATE_CURRENT, scheduling the same id again updates the extras and
                // replaces the earlier alarm rather than adding a second one.
                PendingIntent pi = PendingIntent.getBroadcast(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Exact alarm that may fire during Doze idle and wakes the device at wall-clock
                // time atMs.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
                result.success(true);
                break;
            }
            case "cancelSpeak": {
                Integer idObj = (Integer) call.argument("id");
                int id = idObj != null ? idObj : 0;
                // Rebuilds a matching PendingIntent with the same receiver class and request code
                // but no extras, since extras take no part in PendingIntent matching, so cancel
                // removes the alarm that scheduleSpeak set for that id.
                PendingIntent pi = PendingIntent.getBroadcast(context, id,
                        new Intent(context, JarvisSpeakReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
                result.success(true);
                break;
            }
            case "isVoskReady": {
                // Ready means only that a model object exists; no open recognizer is required.
                result.success(VoskManager.model != null);
                break;
            }
            case "hasMicPermission": {
                boolean granted = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                result.success(granted);
                break;
            }
            case "requestListenPermissions": {
                requestListenPermissions(context);
                result.success(true);
                break;
            }
            case "transcribeVoskBuffer": {
                byte[] pcm = (byte[]) call.argument("pcm");
                // Transcription of the supplied PCM bytes runs on its own thread, and the task
                // owns the Result.
                new Thread(new TaggedTask(13, pcm, result),
                        "jarvis-vosk-buf").start();
                break;
            }
            case "startListenService": {
                String phrase = (String) call.argument("phrase");
                if (phrase == null) phrase = "JARVIS";
                boolean mic = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                // Without the microphone permission the service is not started: the permission
                // flow is launched and Flutter gets false, so the caller must retry after the
                // grant.
                if (!mic) {
                    requestListenPermissions(context);
                    result.success(false);
                    break;
                }
                Context app = context.getApplicationContext();
                // wake_running is stored before the start attempt and cleared if both start
                // calls below fail.
                app.getSharedPreferences("jarvis_listen", Context.MODE_PRIVATE).edit()
                        .putBoolean("wake_running", true)
                        .putString("wake_phrase", phrase)
                        .apply();
                // The phrase travels both in preferences and as an intent extra on the
                // LISTEN_START action.
                Intent start = new Intent(app, JarvisListenService.class);
                start.setAction("com.jarvisreminder.jarvis_reminder.LISTEN_START");
                start.putExtra("phrase", phrase);
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // From API 26 the service is started as a foreground service. If that
                        // throws, a plain startService is tried.
                        ServiceStarter.startForeground(app, start);
                    } else {
                        app.startService(start);
                    }
                } catch (Exception e) {
                    try {
                        app.startService(start);
                    } catch (Exception failed) {
                        // Neither start call succeeded: the flag is cleared and Flutter told so.
                        app.getSharedPreferences("jarvis_listen", Context.MODE_PRIVATE).edit()
                                .putBoolean("wake_running", false).apply();
                        result.success(false);
                        break;
                    }
                }
                // Reached when either the first start call or the fallback startService succeeded.
                result.success(true);
                break;
            }
            case "setVibration": {
                Boolean enabledArg = (Boolean) call.argument("enabled");
                // A missing enabled argument counts as true, so only an explicit false turns
                // vibration off.
                boolean enabled = enabledArg == null || enabledArg;
                context.getApplicationContext().getSharedPreferences("jarvis_haptics", Context.MODE_PRIVATE).edit()
                        .putBoolean("enabled", enabled).apply();
                result.success(true);
                break;
            }
            case "vibrate": {
                String kind = (String) call.argument("kind");
                if (kind == null) kind = "reminder";
                Vibration.vibrate(context, kind);
                result.success(true);
                break;
            }
            case "stopListenService": {
                Context app = context.getApplicationContext();
                // The running flag is cleared first, whatever state the service is in.
                app.getSharedPreferences("jarvis_listen", Context.MODE_PRIVATE).edit()
                        .putBoolean("wake_running", false).apply();
                JarvisListenService svc = JarvisListenService.instance;
                // A live instance is stopped directly: recording off, notification removed, then
                // stopSelf. Without one, a LISTEN_STOP intent is sent and stopService is called as
                // well, with start errors ignored.
                if (svc != null) {
                    svc.stopRecording();
                    svc.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    svc.stopSelf();
                } else {
                    Intent stop = new Intent(app, JarvisListenService.class);
                    stop.setAction("com.jarvisreminder.jarvis_reminder.LISTEN_STOP");
                    try {
                        app.startService(stop);
                    } catch (Exception ignored) { }
                    app.stopService(new Intent(app, JarvisListenService.class));
                }
                result.success(true);
                break;
            }
            case "resumeListenMic": {
                JarvisListenService svc = JarvisListenService.instance;
                // Both microphone calls do nothing when no service instance exists, yet still
                // answer true.
                if (svc != null) svc.startRecording();
                result.success(true);
                break;
            }
            case "pauseListenMic": {
                JarvisListenService svc = JarvisListenService.instance;
                if (svc != null) svc.stopRecording();
                result.success(true);
                break;
            }
            case "stopSpeak": {
                try {
                    TextToSpeech tts = TtsManager.tts;
                    if (tts != null) tts.stop();
                } catch (Exception ignored) { }
                // The queue is cleared even if stopping the speech engine threw.
                TtsManager.clearQueue();
                result.success(true);
                break;
            }
            case "bringToForeground": {
                // Try PendingIntent#send first and fall back to a plain startActivity.
                Context wakeCtx = context.getApplicationContext();
                try {
                    // A four-second timed wake lock turns the screen on; the timeout releases it,
                    // so no release call is needed, and ON_AFTER_RELEASE keeps the screen on a
                    // little longer afterwards.
                    PowerManager pm = (PowerManager) wakeCtx.getSystemService(Context.POWER_SERVICE);
                    @SuppressWarnings("deprecation")
                    PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE,
                            "jarvis:wakeup");
                    wl.acquire(4000L);
                } catch (Exception ignored) { }
                Intent showIntent = new Intent(wakeCtx, MainActivity.class);
                // REORDER_TO_FRONT and SINGLE_TOP bring an existing MainActivity forward instead
                // of stacking a new one; the jarvis_wake extra marks this launch.
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                showIntent.putExtra("jarvis_wake", true);
                // Request code 77 keeps this PendingIntent distinct from other MainActivity
                // PendingIntents that use a different code.
                PendingIntent pi = PendingIntent.getActivity(wakeCtx, 77, showIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    if (android.os.Build.VERSION.SDK_INT
                            >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // On API 34+ opt in to the background activity start explicitly.
                        ActivityOptions opts = ActivityOptions.makeBasic();
                        opts.setPendingIntentBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                        pi.send(wakeCtx, 0, null, null, null, null, opts.toBundle());
                    } else {
                        pi.send();
                    }
                } catch (Exception e) {
                    // If sending fails, the activity is started directly from the application
                    // context, which works only when the system allows background starts; that
                    // failure is ignored too.
                    try {
                        wakeCtx.startActivity(showIntent);
                    } catch (Exception ignored) { }
                }
                // Lock-screen settings are applied only to an Activity that is still alive; the
                // call answers true whether or not any step worked.
                Activity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null) enableShowOverLockscreen(activity);
                result.success(true);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Asks for the microphone, plus notifications on API 33 and later, through the Activity with
     * request code 91. It then opens the battery optimization exemption screen when the app is not
     * yet exempt. Both prompts need a live Activity; without one, only the exemption check runs
     * and nothing is shown. The grant outcome arrives in the Activity's permission callback, not
     * here.
     */
    public static void requestListenPermissions(Context context) {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            List<String> needed = new ArrayList<>(
                    Arrays.asList(Manifest.permission.RECORD_AUDIO));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                needed.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
            ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), 91);
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(context.getPackageName()) && activity != null) {
            try {
                Intent iboIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                iboIntent.setData(Uri.parse("package:" + context.getPackageName()));
                activity.startActivity(iboIntent);
            } catch (Exception ignored) { }
        }
    }

    /**
     * On API 27 and later the Activity methods take the place of the window flags used below; on
     * API 26 and later the keyguard is also asked to dismiss, which shows the unlock prompt for a
     * secure lock. Exceptions are swallowed, so the caller cannot tell whether this worked.
     */
    public static void enableShowOverLockscreen(Activity activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(true);
                activity.setTurnScreenOn(true);
            } else {
                @SuppressWarnings("deprecation")
                int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                activity.getWindow().addFlags(flags);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                km.requestDismissKeyguard(activity, null);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reverses only the API 27 and later settings; on older releases the window flags added by
     * enableShowOverLockscreen stay set.
     */
    public static void disableShowOverLockscreen(MainActivity activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(false);
                activity.setTurnScreenOn(false);
            }
        } catch (Exception ignored) { }
    }
}
