/*
 * Owns its own TextToSpeech, apart from TtsManager's, and serves the jarvis.reminder/tts channel.
 * Calls that arrive while initStatus is null are wrapped in MethodCallRunnable and parked in
 * pendingCalls. speak and synthesizeToFile store their Result in a field. When an utterance is
 * done, the listener posts a ClearRunnable with index 0 for speak and 1 for anything else.
 * Progress events go out as DispatchRunnable posts on the main handler. setEngine nulls
 * initStatus, so calls queue again until the new engine answers.
 */
package speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Text-to-speech plug-in on its own channel: speak and synthesizeToFile answer 1 when the
 * utterance is done, and progress events go to the Dart side.
 */
public final class TtsPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Fixed utterance ids: onDone tells a speak from a synthesis only by comparing the id with
     * SPEAK_ID.
     */
    private static final String SPEAK_ID = "speak";
    private static final String FILE_ID = "synth";

    public final Context context;
    public final MethodChannel channel;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextToSpeech tts;
    /** Unset until the engine answers its init. */
    public Integer initStatus;
    /**
     * onMethodCall is synchronized, so the initStatus check and the add to this list happen under
     * the plug-in's lock.
     */
    public final ArrayList<Runnable> pendingCalls = new ArrayList<>();
    public Result initResult;
    /**
     * Only the latest call's Result is held for speak, and likewise for synthesis; a new call
     * replaces the stored one.
     */
    public Result speakResult;
    public Result synthResult;

    public final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            mainHandler.post(new DispatchRunnable(0, TtsPlugin.this, utteranceId, "speak.onStart"));
        }

        @Override
        public void onDone(String utteranceId) {
            mainHandler.post(new DispatchRunnable(0, TtsPlugin.this, utteranceId, "speak.onComplete"));
            // Any id other than SPEAK_ID, in practice FILE_ID, maps to index 1.
            mainHandler.post(new ClearRunnable(TtsPlugin.this, SPEAK_ID.equals(utteranceId) ? 0 : 1));
        }

        @Override
        public void onError(String utteranceId) {
            mainHandler.post(new DispatchRunnable(0, TtsPlugin.this, utteranceId, "speak.onError"));
        }
    };

    public TtsPlugin(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.channel = new MethodChannel(messenger, "jarvis.reminder/tts");
        this.channel.setMethodCallHandler(this);
        // Mode 1 ties the first engine's init to this plug-in; setEngine builds its engine with
        // mode 0.
        this.tts = new TextToSpeech(context, new TtsInitListener(1, this));
    }

    public boolean isLanguageAvailable(Locale locale) {
        // LANG_AVAILABLE is 0 and the country-level results are higher, so any non-negative result
        // counts, while missing data and unsupported are negative.
        return tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
    }

    @Override
    public synchronized void onMethodCall(MethodCall call, Result result) {
        // Null means the engine has not answered yet; the call and its Result are parked together
        // instead of being answered now.
        if (initStatus == null) {
            pendingCalls.add(new MethodCallRunnable(this, call, result, 0));
            return;
        }
        switch (call.method) {
            case "speak":
                speakResult = result;
                // QUEUE_FLUSH cuts off anything still playing or queued on this engine.
                tts.speak((String) call.argument("text"), TextToSpeech.QUEUE_FLUSH, null, SPEAK_ID);
                break;
            case "synthesizeToFile":
                synthResult = result;
                // The file name is resolved relative to the app's private files directory.
                File file = new File(context.getFilesDir(), (String) call.argument("fileName"));
                tts.synthesizeToFile((String) call.argument("text"), null, file, FILE_ID);
                break;
            case "setEngine":
                // initStatus is cleared first, so any call that arrives before the new engine
                // answers goes into pendingCalls.
                initStatus = null;
                initResult = result;
                tts = new TextToSpeech(context, new TtsInitListener(0, this), (String) call.argument("engine"));
                break;
            default:
                result.notImplemented();
        }
    }
}
