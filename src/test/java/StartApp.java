/*
 * Runs the app's channel calls read from the file named by the calls system property, one JSON
 * object per line. For each call it prints the answer, or "no reply after 15 s" when none came,
 * followed by every message that reached the Dart side during that call. Three high-quality local
 * voices are first added to Robolectric's TextToSpeech shadow, so voice lookups find both Spanish
 * and English entries.
 */
import android.speech.tts.Voice;

import io.flutter.plugin.common.MethodCall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: launches MainActivity under Robolectric, plays the TTS service, and sends each call of
 * the file -Dcalls=FILE ({"method": "...", "args": {...}} a line) over jarvis.reminder/wake.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        for (String tag : new String[] {"es-ES", "es-MX", "en-US"}) {
            // The voice name comes from the lowercased tag. For example, "es-MX" gives the name
            // "es-mx-local" with the locale es_MX.
            ShadowTextToSpeech.addVoice(new Voice(tag.toLowerCase(Locale.ROOT) + "-local", Locale.forLanguageTag(tag),
                    Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        }
        DartSide dart = new DartSide();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject json = new JSONObject(line);
            JSONObject args = json.optJSONObject("args");
            List<Object> pairs = new ArrayList<>();
            // optJSONObject gives null when args is missing or is not an object, and then the call
            // is sent with no pairs. Otherwise the keys are flattened into alternating key and
            // value entries, so {"text":"hola"} becomes ["text", "hola"], with each value kept as
            // the JSON type it was parsed as.
            for (Iterator<String> keys = args == null ? null : args.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                pairs.add(key);
                pairs.add(args.get(key));
            }
            // Cleared before each call, so the printed messages belong to this call only.
            dart.received.clear();
            DartSide.Answer answer = dart.call(json.getString("method"), pairs.toArray());
            System.out.println(json.getString("method") + " -> " + (answer.done ? answer : "no reply after 15 s"));
            for (Object[] message : dart.received) {
                // A MethodCall is shown by its method and arguments, and a byte array only by its
                // length. Anything else is printed as it is.
                Object body = message[1] instanceof MethodCall call ? "invokeMethod " + call.method + " " + call.arguments
                        : message[1] instanceof byte[] pcm ? pcm.length + " bytes of PCM" : message[1];
                System.out.println("  " + message[0] + ": " + body);
            }
        }
    }
}
