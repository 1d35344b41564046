package jarvis.reminder.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import speech.DispatchRunnable;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

import io.flutter.plugin.common.EventChannel.EventSink;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Estado compartido del motor Vosk:
 * - Carga del modelo (única vez, con extracción de assets si hace falta)
 * - Reconocedor nativo de la sesión (Recognizer)
 * - Límites de tiempo de la sesión de escucha
 */
public abstract class VoskManager {

    /* ════════════════════════════════════════════════════════════════
     *  1) MODELO + RECONOCEDOR NATIVO (globales al proceso)
     * ════════════════════════════════════════════════════════════════ */
    public static volatile Model model;                   // loaded once per process
    public static volatile Recognizer recognizer;         // null si la escucha está parada
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Object modelLock = new Object();  // serializa la carga del modelo
    public static final Object recognizerLock = new Object(); // serializa (re)construcción del Recognizer

    /**
     * Descomprime el asset vosk-model-small-es-0.42.zip (o el zip de la ruta indicada) a filesDir (una vez).
     */
    public static File extractModel(Context ctx, String explicitZipPath) throws IOException {
        // The version-tagged marker is written only after a finished extraction, so its presence
        // means the tree at modelDir is complete.
        File outDir = new File(ctx.getFilesDir(), "vosk");
        File modelDir = new File(outDir, "vosk-model-small-es-0.42");
        File readyMark = new File(modelDir, ".ready-0.42");

        // Already extracted and valid
        if (readyMark.exists() && new File(modelDir, "am").isDirectory() && new File(modelDir, "conf").isDirectory()) {
            return modelDir;
        }
        // Clean previous partial extraction
        if (modelDir.exists()) {
            // Leftovers from an interrupted run are removed first so stale files don't mix with
            // the new extraction.
            Iterator<File> files = FilesKt.walkBottomUp(modelDir).iterator();
            while (files.hasNext()) {
                File f = files.next();
                f.delete();
            }
        }
        outDir.mkdirs();

        // 1) Puede venir una ruta explícita del zip
        File zipOnDisk = null;
        // A null or blank path, or one that isn't a regular file, falls back to the bundled
        // assets.
        if (explicitZipPath != null && !StringsKt.isBlank(explicitZipPath)) {
            File f = new File(explicitZipPath);
            if (f.isFile()) zipOnDisk = f;
        }
        // 2) Si no, intentamos abrirlo desde los assets del APK de varias formas
        if (zipOnDisk == null) {
            File copied = new File(outDir, "vosk-model-small-es-0.42.zip");
            String[] candidates = {
                    "flutter_assets/assets/vosk/vosk-model-small-es-0.42.zip",
                    "assets/vosk/vosk-model-small-es-0.42.zip",
                    "vosk/vosk-model-small-es-0.42.zip",
            };
            // Candidates are tried in order and each attempt overwrites the same copy. A missing
            // asset throws and moves on to the next path.
            for (String asset : candidates) {
                try (InputStream is = ctx.getAssets().open(asset)) {
                    File parent = copied.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (FileOutputStream os = new FileOutputStream(copied)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) >= 0) os.write(buf, 0, n);
                    }
                } catch (Exception ignored) {
                    continue;
                }
                // A copy is accepted only above 1,000,000 bytes, so a tiny or truncated file makes
                // the loop try the next path.
                if (copied.length() > 1_000_000) { zipOnDisk = copied; break; }
            }
            // This also accepts a large enough zip left in outDir by an earlier run when no asset
            // could be opened now.
            if (zipOnDisk == null && copied.isFile() && copied.length() > 1_000_000) {
                zipOnDisk = copied;
            }
        }
        if (zipOnDisk == null) {
            return null; // sin modelo disponible
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipOnDisk))) {
            ZipEntry entry;
            byte[] buf = new byte[16384];
            // Entries are checked against the canonical outDir, not modelDir.
            String base = outDir.getCanonicalFile().getPath();
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Backslash separators are normalized so both separator styles resolve the same
                // way.
                String name = entry.getName().replace('\\', '/');
                // Normalizamos: quitamos carpeta contenedora del zip si la hubiera
                String prefix = "vosk-model-small-es-0.42/";
                // Entries inside the top folder land directly under modelDir, e.g.
                // "vosk-model-small-es-0.42/am/x" becomes "am/x".
                String rel = name.startsWith(prefix) ? name.substring(prefix.length()) : name;
                if (StringsKt.isBlank(rel) || rel.contains("..")) continue;
                File out = new File(modelDir, rel).getCanonicalFile();
                if (!out.getPath().startsWith(base)) continue; // path traversal guard
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }
        }
        // Validate extracted tree before marking ready
        if (!new File(modelDir, "am").isDirectory()) return null;
        // The marker is written last, so a crash before this point leaves no marker and the next
        // call extracts again.
        try (FileOutputStream os = new FileOutputStream(readyMark)) {
            os.write("ok".getBytes(Charsets.UTF_8));
        }
        return modelDir;
    }

    /**
     * Carga el modelo en memoria si se pide (idempotente, thread-safe).
     */
    public static boolean loadModel(Context ctx, String explicitZipPath) {
        // Double-checked locking: the volatile read skips the lock once a model is published.
        if (model != null) return true;
        synchronized (modelLock) {
            if (model != null) return true;
            try {
                File dir = extractModel(ctx, explicitZipPath);
                if (dir == null) return false;
                // The field is assigned only after the Model builds, so any failure leaves it null
                // and a later call retries.
                model = new Model(dir.getAbsolutePath());
                return true;
            } catch (Exception e) {
                Log.e("JarvisVosk", "init failed: " + e.getMessage());
                return false;
            }
        }
    }

    /* ════════════════════════════════════════════════════════════════
     *  2) ESTADO DE LA SESIÓN DE ESCUCHA
     * ════════════════════════════════════════════════════════════════ */
    public static final AtomicBoolean finalized = new AtomicBoolean(false);
    public static volatile boolean listening;
    public static volatile long lastHeardTime;
    public static volatile long startTime;
    /**
     * These defaults apply until RecognizerStarter overwrites them with clamped values.
     */
    public static volatile long listenTimeoutMs = 10_000;
    public static volatile long partialTimeoutMs = 1_800;
    public static volatile EventSink listener;
    public static volatile String partialText = "";

    /** Texto final del reconocedor; si está vacío o falla, el último parcial. */
    public static String finalText() {
        // The field is read once so the null check and the call use the same instance even if
        // stopListening clears it meanwhile.
        Recognizer r = recognizer;
        if (r == null) return partialText;
        try {
            String json = r.getFinalResult();
            String f = extractJsonField(json, "text");
            return StringsKt.isBlank(f) ? partialText : f;
        } catch (Exception e) {
            return partialText;
        }
    }

    /** Cierra la escucha una sola vez y entrega el texto al oyente como resultado final. */
    public static void stopListening(String text) {
        // Returns at once when no session is active, so the text is not delivered again after a
        // stop.
        if (!listening) return;
        listening = false;
        EventSink current = listener;
        // The final text reaches the listener on the main thread; closing the recognizer does not
        // wait for that delivery.
        if (current != null) mainHandler.post(new DispatchRunnable(1, current, text, "final"));
        // Closing under recognizerLock keeps this from overlapping RecognizerStarter building a
        // new recognizer.
        synchronized (recognizerLock) {
            try {
                Recognizer r = recognizer;
                if (r != null) r.close();
            } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    /* ════════════════════════════════════════════════════════════════
     *  3) HELPERS DE PARSEO
     * ════════════════════════════════════════════════════════════════ */

    /** Extrae un campo de texto de un JSON de Vosk; si no es JSON válido devuelve el texto recortado. */
    public static String extractJsonField(String json, String field) {
        // Null or blank input gives an empty string.
        if (json == null || StringsKt.isBlank(json)) return "";
        try {
            // A missing field gives an empty string rather than an exception.
            String v = new JSONObject(json).optString(field, "");
            return StringsKt.trim(v).toString();
        } catch (Exception e) {
            // Input that isn't JSON is returned trimmed as plain text.
            return StringsKt.trim(json).toString();
        }
    }
}
