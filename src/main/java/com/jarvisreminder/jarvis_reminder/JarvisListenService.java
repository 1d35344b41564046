/*
 * Keeps the microphone open inside a foreground service. onStartCommand posts the notification and
 * calls startRecording, which starts one reader thread. That thread pulls mono 16-bit PCM, posts
 * each chunk to WakeBridge.eventSink on the main thread, and feeds the chunk to the shared Vosk
 * recognizer while VoskManager.listening is set. startRecording and stopRecording swap the
 * recorder and thread under the service's own lock, so at most one of each exists. The static
 * instance lets other code reach the running service between onCreate and onDestroy.
 */
package com.jarvisreminder.jarvis_reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import io.flutter.plugin.common.EventChannel.EventSink;

import jarvis.reminder.bridge.VoskManager;
import jarvis.reminder.bridge.WakeBridge;

import java.util.Arrays;

import org.vosk.Recognizer;

import speech.DispatchRunnable;

/**
 * Servicio en primer plano que mantiene el micrófono abierto: envía el PCM a Dart por wake_pcm y,
 * durante una sesión de Vosk, alimenta al reconocedor y cierra la sesión por silencio.
 */
public class JarvisListenService extends Service {
    private static final String CHANNEL_ID = "jarvis_listen";
    /**
     * At 16000 samples per second and 2 bytes per sample, one second of audio is 32000 bytes.
     */
    private static final int SAMPLE_RATE = 16000;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is alive;
     * volatile so other threads see the change.
     */
    public static volatile JarvisListenService instance;

    /**
     * Volatile because the reader thread polls it without taking the lock; clearing it ends
     * readLoop at its next check.
     */
    private volatile boolean recording;
    private AudioRecord recorder;
    private Thread reader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        stopRecording();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request tears everything down without posting a notification, and
        // START_NOT_STICKY keeps the system from recreating the service for it.
        if (intent != null && "com.jarvisreminder.jarvis_reminder.LISTEN_STOP".equals(intent.getAction())) {
            stopRecording();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, as a sticky restart delivers, or a missing extra falls back to JARVIS,
        // which is used only in the notification text.
        String phrase = intent == null ? null : intent.getStringExtra("phrase");
        if (phrase == null) phrase = "JARVIS";
        // The channel is created on every start command; creating a channel that already exists
        // does not add a second one.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Jarvis", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Jarvis")
                .setContentText("Escuchando \"" + phrase + "\"")
                .setOngoing(true)
                .build();
        // The typed startForeground exists from API 29; the manifest allows 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, notification);
        }
        // startRecording returns at once when already recording, so repeated start commands never
        // open a second recorder.
        startRecording();
        // START_STICKY asks the system to recreate the service if it is killed; that restart
        // arrives here with a null intent.
        return START_STICKY;
    }

    public synchronized void startRecording() {
        if (recording) return;
        // The buffer is the device minimum or 3200 bytes, whichever is larger; 3200 bytes is 100
        // ms at 32000 bytes per second, and a negative error code from getMinBufferSize also ends
        // at 3200.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // If the recorder did not initialize, it is released and the call returns with recording
        // still false, so a later start can try again.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }
        record.startRecording();
        // The fields are set only after the recorder has started, so stopRecording never sees a
        // recorder that was not started.
        recorder = record;
        recording = true;
        // The lambda captures record and size as locals rather than reading the fields, so
        // stopRecording nulling the fields does not disturb the loop.
        reader = new Thread(() -> readLoop(record, size), "jarvis-mic");
        reader.start();
    }

    public void stopRecording() {
        AudioRecord record;
        Thread thread;
        // Only the field swap happens under the lock; stop, the blocking join and release run
        // outside it, so startRecording callers are not held up by the join.
        synchronized (this) {
            recording = false;
            record = recorder;
            thread = reader;
            recorder = null;
            reader = null;
        }
        // Nothing is recording because the service was never started, failed to initialize or was
        // already stopped, so there is nothing to stop or release.
        if (record == null) return;
        // stop comes before the join and release so the reader's loop can end while the recorder
        // is still valid; release comes last, after the reader has had up to one second to finish.
        record.stop();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the recorder is still released below.
            Thread.currentThread().interrupt();
        }
        record.release();
    }

    private void readLoop(AudioRecord record, int size) {
        byte[] buffer = new byte[size];
        while (recording) {
            int read = record.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code and ends the loop; the recorder is
            // left for stopRecording to release.
            if (read < 0) break;
            if (read == 0) continue;
            // Each read is copied because the posted lambda runs later on the main thread, while
            // this buffer is overwritten by the next read.
            byte[] chunk = Arrays.copyOf(buffer, read);
            // The sink is checked here only to skip the post when nobody listens, and read again
            // on the main thread because onCancel may clear it in between.
            if (WakeBridge.eventSink != null) {
                WakeBridge.mainHandler.post(() -> {
                    EventSink sink = WakeBridge.eventSink;
                    if (sink != null) sink.success(chunk);
                });
            }
            // Recognition runs on this reader thread, not on the main thread.
            if (VoskManager.listening) feedRecognizer(chunk);
        }
    }

    private void feedRecognizer(byte[] chunk) {
        // Feeding and reading the recognizer happen under recognizerLock, so other code holding
        // that lock never sees the recognizer mid-update.
        synchronized (VoskManager.recognizerLock) {
            Recognizer recognizer = VoskManager.recognizer;
            if (recognizer == null) return;
            // A true result from acceptWaveForm means an utterance ended, so the text field of the
            // full result is used; otherwise the running partial hypothesis is used.
            String text = recognizer.acceptWaveForm(chunk, chunk.length)
                    ? VoskManager.extractJsonField(recognizer.getResult(), "text")
                    : VoskManager.extractJsonField(recognizer.getPartialResult(), "partial");
            // Only changed text is forwarded; a repeat of partialText neither refreshes
            // lastHeardTime nor sends an event, so continued silence lets the partial timeout run
            // out.
            if (!text.isEmpty() && !text.equals(VoskManager.partialText)) {
                VoskManager.partialText = text;
                VoskManager.lastHeardTime = System.currentTimeMillis();
                EventSink listener = VoskManager.listener;
                if (listener != null) {
                    VoskManager.mainHandler.post(new DispatchRunnable(1, listener, text, "partial"));
                }
            }
        }
        // The timeouts are checked outside the lock. Example with a 1500 ms partial timeout: if
        // startTime is 0 and lastHeardTime is 5000, a chunk at 6600 ends the session even when the
        // overall limit has not passed; while lastHeardTime is 0, only the overall limit applies.
        long now = System.currentTimeMillis();
        long heard = VoskManager.lastHeardTime;
        boolean timedOut = now - VoskManager.startTime > VoskManager.listenTimeoutMs
                || (heard > 0 && now - heard > VoskManager.partialTimeoutMs);
        // compareAndSet lets only the first timed-out chunk call stopListening; chunks that arrive
        // before listening clears find finalized already true.
        if (timedOut && VoskManager.finalized.compareAndSet(false, true)) {
            VoskManager.stopListening(VoskManager.finalText());
        }
    }
}
