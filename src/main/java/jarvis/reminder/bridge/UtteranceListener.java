/*
 * Routes every end of an utterance, whether finished, stopped or failed, to
 * TtsManager.utteranceEnded; start events are ignored. Because utteranceEnded removes the id, only
 * the first end event for an utterance runs its onDone.
 */
package jarvis.reminder.bridge;

import android.speech.tts.UtteranceProgressListener;

/** Avisa a TtsManager cuando una frase termina, se detiene o falla. */
public final class UtteranceListener extends UtteranceProgressListener {
    @Override
    public void onStart(String utteranceId) { }

    @Override
    public void onDone(String utteranceId) {
        TtsManager.utteranceEnded(utteranceId);
    }

    @Override
    public void onStop(String utteranceId, boolean interrupted) {
        TtsManager.utteranceEnded(utteranceId);
    }

    @Override
    public void onError(String utteranceId) {
        TtsManager.utteranceEnded(utteranceId);
    }
}
