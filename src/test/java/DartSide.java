/*
 * Acts as the Dart side in tests. The constructor resets the app's static state, launches
 * MainActivity under Robolectric, and takes the messenger of the engine cached as jarvis_main,
 * recording everything sent toward Dart. send builds a MethodCall from key and value pairs. await
 * drives the main looper until the Answer is done or 15 seconds pass, answering the newest
 * TextToSpeech's init when playTts is set.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import com.jarvisreminder.jarvis_reminder.JarvisListenService;
import com.jarvisreminder.jarvis_reminder.MainActivity;

import jarvis.reminder.bridge.TtsManager;
import jarvis.reminder.bridge.VoskManager;
import jarvis.reminder.bridge.WakeBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The Dart side, for the tests and StartApp: launches MainActivity and talks over the engine's messenger. */
public final class DartSide {
    public static final String WAKE = "jarvis.reminder/wake";

    /** One call's answer, as the Dart side receives it. */
    public static final class Answer implements Result {
        /**
         * Set by whichever of the three callbacks runs; await polls it.
         */
        public boolean done;
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override public void success(Object result) { value = result; done = true; }
        /**
         * Only the error code is kept; the message and details are dropped.
         */
        @Override public void error(String code, String message, Object details) { error = code; done = true; }
        @Override public void notImplemented() { notImplemented = true; done = true; }

        @Override public String toString() {
            return notImplemented ? "notImplemented" : error != null ? "error " + error : "success " + value;
        }
    }

    public final ActivityController<MainActivity> activity;
    public final BinaryMessenger messenger;
    /** Every event or invokeMethod that reached the Dart side, in order: {channel, message}. */
    public final List<Object[]> received = new ArrayList<>();
    /** When set, each TextToSpeech the app creates is answered onInit(SUCCESS) while calls wait. */
    public boolean playTts = true;
    /**
     * Tracks engines whose init was already answered, so each gets one onInit although await calls
     * initTts on every pass.
     */
    private final Set<TextToSpeech> answered = new HashSet<>();

    public DartSide() {
        // The app's statics outlive a test in Robolectric's sandbox: start each one as a new process would.
        FlutterEngineCache.instance = null;
        WakeBridge.channelsRegistered = false;
        WakeBridge.eventSink = null;
        TtsManager.tts = null;
        TtsManager.ready = false;
        TtsManager.initializing = false;
        TtsManager.pendingActions.clear();
        VoskManager.listener = null;
        VoskManager.listening = false;
        VoskManager.model = null;
        VoskManager.partialText = "";
        JarvisListenService.instance = null;
        // setup drives the activity through create, start and resume, so onCreate has built and
        // cached the engine before the next line reads the cache.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Fails with a NullPointerException if no engine was cached under jarvis_main.
        messenger = FlutterEngineCache.instance.cachedEngines.get("jarvis_main").getDartExecutor().getBinaryMessenger();
        messenger.dartSide = (channel, message) -> received.add(new Object[] {channel, message});
    }

    /** Sends a call; args are key, value pairs. */
    public Answer send(String channel, String method, Object... args) {
        Map<String, Object> map = new HashMap<>();
        // Arguments must come in pairs with String keys: send(WAKE, "m", "text", "hi") yields the
        // map {text=hi}, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
        Answer answer = new Answer();
        // The answer may arrive later on the main looper, so callers follow up with await, or use
        // call.
        messenger.send(channel, new MethodCall(method, map), answer);
        return answer;
    }

    public Answer call(String method, Object... args) throws InterruptedException {
        return await(send(WAKE, method, args));
    }

    /** Runs the main looper until the answer has come, 15 s at most. */
    public Answer await(Answer answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // Init is answered inside the loop so that engines created while the call runs, for
            // example by TtsManager.initTts, also get their onInit.
            if (playTts) initTts(TextToSpeech.SUCCESS);
            idle();
            // The deadline is checked after each idle; a timed-out Answer is returned with done
            // still false.
            if (answer.done || System.currentTimeMillis() > end) return answer;
            // The short sleep gives background threads, such as a TaggedTask, time to post their
            // answer to the main looper.
            Thread.sleep(5);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the TTS service: answers the newest TextToSpeech's init, once, with the status. */
    public void initTts(int status) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // add returns false for an engine already answered, so a second initTts with another
        // status leaves that engine untouched.
        if (tts != null && answered.add(tts)) shadowOf(tts).getOnInitListener().onInit(status);
        idle();
    }
}
