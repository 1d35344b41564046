/*
 * Shares one TextToSpeech across the app through static state. initTts queues callbacks until the
 * engine is ready. speak wraps each request in such a callback and registers its onDone under a
 * fresh utterance id. utteranceEnded, reached from the progress listener or from clearQueue, posts
 * that onDone once to the main thread. queueGeneration is read when speak is called and compared
 * when its callback runs, so requests made before a clearQueue are answered without speech.
 * configure applies the saved language, voice, rate and pitch to the live engine.
 */
package jarvis.reminder.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import speech.TtsInitListener;

/**
 * Motor TTS del puente: se crea una vez, aplica la voz guardada en "jarvis_tts" y avisa a cada
 * llamada cuando su frase termina.
 */
public abstract class TtsManager {
    public static volatile TextToSpeech tts;
    public static volatile boolean ready;
    public static volatile boolean initializing;
    /** Actions waiting for the engine; TtsInitListener posts them once it answers. */
    public static final ArrayList<Function0> pendingActions = new ArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The onDone of each utterance still being spoken, by utterance id. */
    static final Map<String, Function0> utteranceDone = new ConcurrentHashMap<>();
    private static int utteranceCount;
    /** Raised by clearQueue; speech queued under an older value is not spoken. */
    private static volatile int queueGeneration;

    public static void initTts(Context context, Function0 onReady) {
        // Once the engine is ready, callbacks are posted rather than queued, so onReady runs later
        // on the main thread and never inline.
        if (ready) {
            mainHandler.post(new ActionRunnable(onReady, 2));
            return;
        }
        // The callback is queued before the initializing check, so every caller that waits on the
        // one engine creation gets a place in the queue.
        pendingActions.add(onReady);
        // Only the first caller creates the engine; later callers before readiness just wait in
        // pendingActions.
        if (initializing) return;
        initializing = true;
        Context appContext = context.getApplicationContext();
        // The application context is used so the engine does not hold on to the activity or
        // receiver that called first.
        tts = new TextToSpeech(appContext, new TtsInitListener(2, appContext));
    }

    /** With alarm set, the utterance plays on the alarm stream instead of the media one. */
    public static void speak(Context context, String text, boolean alarm, Function0 onDone) {
        // Captured now, before the engine may exist, so a clearQueue between this call and the
        // callback makes the callback skip speech.
        int generation = queueGeneration;
        initTts(context, () -> {
            TextToSpeech engine = tts;
            // Without an engine, or after stopSpeak, the caller is answered without speech.
            if (!ready || engine == null || generation != queueGeneration) {
                onDone.invoke();
                return Unit.INSTANCE;
            }
            // utteranceCount changes only inside this callback, so ids run jarvis_1, jarvis_2 and
            // so on, with no repeats within the process.
            String id = "jarvis_" + (++utteranceCount);
            // The onDone is registered before engine.speak, so a listener event for this id always
            // finds it.
            utteranceDone.put(id, onDone);
            Bundle params = new Bundle();
            if (alarm) params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
            // QUEUE_ADD appends after whatever is already playing instead of interrupting it.
            engine.speak(text, TextToSpeech.QUEUE_ADD, params, id);
            return Unit.INSTANCE;
        });
    }

    public static void configure(Context context) {
        TextToSpeech engine = tts;
        if (engine == null) return;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("jarvis_tts", Context.MODE_PRIVATE);
        // Falls back to es-ES when no locale has been saved.
        engine.setLanguage(Locale.forLanguageTag(prefs.getString("voice_locale", "es-ES")));
        String name = prefs.getString("voice_name", "");
        Set<Voice> voices = engine.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                // When no installed voice has the saved name, setVoice is never called and the
                // voice chosen by setLanguage stays.
                if (voice.getName().equals(name)) engine.setVoice(voice);
            }
        }
        // The defaults are a rate of 0.47, below the engine's normal 1.0, and a pitch of 1.0.
        engine.setSpeechRate(prefs.getFloat("speech_rate", 0.47f));
        engine.setPitch(prefs.getFloat("voice_pitch", 1.0f));
    }

    /**
     * Only reapplies the settings to the existing engine; no new TextToSpeech is created.
     */
    public static void reinit(Context context) {
        configure(context);
    }

    public static void clearQueue() {
        // Raising the generation first makes callbacks still waiting in initTts skip speech; the
        // loop then answers every utterance already handed to the engine.
        queueGeneration++;
        // The loop walks a snapshot of the ids, because utteranceEnded removes entries as it goes.
        for (String id : new ArrayList<>(utteranceDone.keySet())) {
            utteranceEnded(id);
        }
    }

    /** Runs the utterance's onDone once, on the main handler. */
    static void utteranceEnded(String id) {
        Function0 onDone = utteranceDone.remove(id);
        // remove makes this run once per id: whichever of onDone, onStop, onError or clearQueue
        // comes first posts the callback, and later ones find nothing.
        if (onDone != null) mainHandler.post(new ActionRunnable(onDone, 2));
    }
}
