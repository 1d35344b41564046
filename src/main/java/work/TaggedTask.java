/*
 * A Runnable whose run always treats data as PCM and transcribes it in one pass, whatever the tag,
 * then answers the Result on the main thread.
 */
package work;

import jarvis.reminder.bridge.VoskManager;

import org.vosk.Model;
import org.vosk.Recognizer;

import io.flutter.plugin.common.MethodChannel.Result;

/** Background work of the wake channel; tag 13 transcribes a PCM buffer (16 kHz) with the loaded model. */
public final class TaggedTask implements Runnable {
    public final int tag;
    public final Object data;
    public final Result result;

    public TaggedTask(int tag, Object data, Result result) {
        this.tag = tag;
        this.data = data;
        this.result = result;
    }

    @Override
    public void run() {
        // data must be a byte array or null; null skips recognition and answers an empty string.
        byte[] pcm = (byte[]) data;
        String text = "";
        Model model = VoskManager.model;
        if (model != null && pcm != null) {
            // A fresh recognizer per task keeps this transcription apart from the live session's
            // recognizer; try-with-resources closes it even when recognition throws.
            try (Recognizer recognizer = new Recognizer(model, 16000.0f)) {
                recognizer.acceptWaveForm(pcm, pcm.length);
                text = VoskManager.extractJsonField(recognizer.getFinalResult(), "text");
            } catch (Exception ignored) { }
        }
        // With no model, null PCM or any exception, the transcript is the empty string; the answer
        // is always posted to the main thread.
        String transcript = text;
        VoskManager.mainHandler.post(() -> result.success(transcript));
    }
}
