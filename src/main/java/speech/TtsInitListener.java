/*
 * Handles the TextToSpeech init callback. For kinds 0 and 1 it stores the status under the
 * plugin's lock, then runs and clears the queued calls. On success it attaches the plugin's
 * utterance listener and switches to the default voice's locale if that locale is available. Kind
 * 0 also answers initResult, while kind 1 only logs a failure. Other kinds update TtsManager flags
 * and, on success, attach a listener and configure the manager. They then post a snapshot of the
 * pending actions to the main handler.
 */
package speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jarvis.reminder.bridge.ActionRunnable;
import jarvis.reminder.bridge.TtsManager;
import jarvis.reminder.bridge.UtteranceListener;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Kinds 0 and 1 treat target as a TtsPlugin. Any other kind treats it as a Context and updates the
 * static TtsManager state.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final int kind;

    public final Object target;

    public TtsInitListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onInit(int status) {
        switch (this.kind) {
            case 0:
                TtsPlugin plugin = (TtsPlugin) this.target;

                // The status is written before the queued calls run, inside the same lock, so
                // those calls see the new status. The calls also run while the lock is held.
                synchronized (plugin) {
                    plugin.initStatus = status;

                    Iterator<Runnable> it = plugin.pendingCalls.iterator();

                    while (it.hasNext()) {
                        it.next().run();
                    }

                    // The list is emptied only after every call has run. An exception from a call
                    // would leave the list uncleared.
                    plugin.pendingCalls.clear();
                }

                if (status == TextToSpeech.SUCCESS) {
                    plugin.tts.setOnUtteranceProgressListener(plugin.utteranceListener);

                    try {
                        // A null default voice ends in the NullPointerException catch. Either
                        // caught failure is only logged, and the success reply below is still
                        // sent.
                        Locale locale = plugin.tts.getDefaultVoice().getLocale();
                        if (plugin.isLanguageAvailable(locale)) {
                            plugin.tts.setLanguage(locale);
                        }
                    } catch (NullPointerException e) {
                        Log.e("TTS", "getDefaultLocale: " + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Log.e("TTS", "getDefaultLocale: " + e.getMessage());
                    }

                    // initResult is dereferenced with no null check, so it must be set before this
                    // callback fires. On success it receives 1.
                    Result result = plugin.initResult;
                    result.success(1);
                } else {
                    Result result = plugin.initResult;
                    // The raw status number is put into the error message. For example, a status
                    // of -1 gives "...with status: -1".
                    result.error("TtsError", "Failed to initialize TextToSpeech with status: " + status, null);
                }

                return;
            case 1:
                // This follows the same steps as kind 0 up to the language step, but it answers no
                // result.
                plugin = (TtsPlugin) this.target;

                synchronized (plugin) {
                    plugin.initStatus = status;

                    Iterator<Runnable> it = plugin.pendingCalls.iterator();

                    while (it.hasNext()) {
                        it.next().run();
                    }

                    plugin.pendingCalls.clear();
                }

                if (status == TextToSpeech.SUCCESS) {
                    plugin.tts.setOnUtteranceProgressListener(plugin.utteranceListener);

                    try {
                        Locale locale = plugin.tts.getDefaultVoice().getLocale();
                        if (plugin.isLanguageAvailable(locale)) {
                            plugin.tts.setLanguage(locale);
                        }
                    } catch (NullPointerException e) {
                        Log.e("TTS", "getDefaultLocale: " + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Log.e("TTS", "getDefaultLocale: " + e.getMessage());
                    }
                } else {
                    Log.e("TTS", "Failed to initialize TextToSpeech with status: " + status);
                }

                return;
            default:
                Context context = (Context) this.target;
                if (status == TextToSpeech.SUCCESS) {
                    // initializing is cleared on both paths, and ready reflects the outcome.
                    // configure runs only after ready is true.
                    TtsManager.ready = true;
                    TtsManager.initializing = false;
                    TextToSpeech engineTts = TtsManager.tts;
                    if (engineTts != null) {
                        engineTts.setOnUtteranceProgressListener(new UtteranceListener());
                    }

                    TtsManager.configure(context);
                } else {
                    TtsManager.ready = false;
                    TtsManager.initializing = false;
                }

                ArrayList<Function0> pending = TtsManager.pendingActions;
                // The actions are copied before the shared list is cleared, so the loop walks a
                // fixed snapshot and the shared list starts empty again.
                List<Function0> actions = CollectionsKt.toList(pending);
                pending.clear();

                for (Function0 action : actions) {
                    // Every pending action is posted whether init succeeded or not, so an action
                    // sees the outcome only through TtsManager.ready.
                    TtsManager.mainHandler.post(new ActionRunnable(action, 2));
                }
        }

    }
}
