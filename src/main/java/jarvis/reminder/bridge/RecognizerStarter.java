/*
 * Starts a listening session on a background thread. It makes sure the shared Vosk model is
 * loaded, replaces any previous recognizer with a fresh 16 kHz one under the recognizer lock,
 * resets the shared session state and clamps both timeouts. On success it asks the running listen
 * service, if one exists, to start recording, then posts the outcome to the main thread for the
 * Flutter result.
 */
package jarvis.reminder.bridge;

import kotlin.ranges.RangesKt;

import android.content.Context;

import com.jarvisreminder.jarvis_reminder.JarvisListenService;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Carga el modelo, construye el reconocedor y arranca la grabación del servicio.
 * Debe ejecutarse en un hilo de fondo.
 */
public final class RecognizerStarter implements Runnable {

    public final Context ctx;
    public final long listenTimeoutMs;
    public final long partialTimeoutMs;
    public final Result cb;

    public RecognizerStarter(
            Context ctx,
            long listenTimeoutMs,
            long partialTimeoutMs,
            Result cb
    ) {
        this.ctx = ctx;
        this.listenTimeoutMs = listenTimeoutMs;
        this.partialTimeoutMs = partialTimeoutMs;
        this.cb = cb;
    }

    @Override
    public void run() {
        boolean ok = false;
        // loadModel runs only when no model is cached yet; if it fails, ok stays false.
        if (VoskManager.model != null || VoskManager.loadModel(ctx, null)) {
            Model m = VoskManager.model;
            if (m != null) {
                synchronized (VoskManager.recognizerLock) {
                    try {
                        Recognizer previous = VoskManager.recognizer;
                        // Close errors are swallowed so that a new recognizer is still built.
                        if (previous != null) previous.close();
                    } catch (Exception ignored) {}
                    try {
                        // An IOException escapes run as a RuntimeException, so cb is never
                        // answered.
                        VoskManager.recognizer = new Recognizer(m, 16000.0f);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    VoskManager.finalized.set(false);
                    VoskManager.lastHeardTime = 0;
                    VoskManager.partialText = "";
                    VoskManager.startTime = System.currentTimeMillis();
                    // Normaliza los límites al rango admitido
                    VoskManager.listenTimeoutMs = RangesKt.coerceIn(listenTimeoutMs, 2_000L, 120_000L);
                    // For example, 300 becomes 600, while 20000 becomes 8000.
                    VoskManager.partialTimeoutMs = RangesKt.coerceIn(partialTimeoutMs, 600L, 8_000L);
                    ok = true;
                    // stopListening returns early unless this flag is set.
                    VoskManager.listening = true;
                }
            }
        }
        if (ok) {
            JarvisListenService svc = JarvisListenService.instance;
            if (svc != null) svc.startRecording();
        }
        // Mode 0 calls success with ok, so a failure is reported as false and not as an error.
        VoskManager.mainHandler.post(new CallbackRunnable(cb, ok, 0));
    }
}
