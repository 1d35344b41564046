/*
 * Checks the handler on the jarvis.reminder/tts channel through DartSide. A speak sent before the
 * engine's init is held back; once init succeeds it runs, answers 1 and reports speak.onStart and
 * then speak.onComplete. synthesizeToFile answers only once the named file exists in the app's
 * files folder. setEngine answers with the outcome of the new engine's init. A method the handler
 * does not know is answered as not implemented.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsPluginTest {
    private static final String TTS = "jarvis.reminder/tts";
    private final DartSide dart = new DartSide();

    private List<String> events() {
        List<String> names = new ArrayList<>();
        // Every received message is cast to MethodCall, so a plain stream event here would throw
        // ClassCastException.
        for (Object[] message : dart.received) names.add(((MethodCall) message[1]).method);
        return names;
    }

    @Test
    public void speakSentBeforeInitRunsAfterItAndAnswersWhenDone() throws Exception {
        // With playTts off, the test expects nothing spoken and no answer until the explicit
        // initTts call below.
        dart.playTts = false;
        DartSide.Answer answer = dart.send(TTS, "speak", "text", "buenos días");
        dart.idle();
        assertFalse(answer.done);
        assertEquals(null, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        dart.initTts(TextToSpeech.SUCCESS);
        assertEquals(1, answer.value);
        assertEquals(List.of("speak.onStart", "speak.onComplete"), events());
    }

    @Test
    public void synthesizeToFileAnswersWhenTheFileIsWritten() throws Exception {
        dart.initTts(TextToSpeech.SUCCESS);
        // The shadow is told to report SUCCESS for file synthesis before the call, so the answer
        // depends only on the file being written.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        assertEquals(1, dart.await(dart.send(TTS, "synthesizeToFile", "text", "hola", "fileName", "hola.wav")).value);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hola.wav").isFile());
    }

    @Test
    public void setEngineAnswersItsInit() throws Exception {
        dart.initTts(TextToSpeech.SUCCESS);
        dart.playTts = false;
        DartSide.Answer good = dart.send(TTS, "setEngine", "engine", "com.google.android.tts");
        dart.initTts(TextToSpeech.SUCCESS);
        assertEquals(1, good.value);

        // A second setEngine whose init reports ERROR must be answered with the error code
        // TtsError rather than a value.
        DartSide.Answer bad = dart.send(TTS, "setEngine", "engine", "missing.engine");
        dart.initTts(TextToSpeech.ERROR);
        assertEquals("TtsError", bad.error);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(dart.await(dart.send(TTS, "fly")).notImplemented);
    }
}
