/*
 * Checks TtsManager's speech calls on the wake channel through DartSide and Robolectric's
 * TextToSpeech shadow, reading the engine from the static TtsManager.tts. Calls made before init
 * are held: speak answers true at once, while speakAndWait and warmTts answer only after init,
 * even a failed one. stopSpeak drops speech that is still held. The file also covers the
 * Spanish-only voice list, the voice settings kept in the jarvis_tts preferences and applied to a
 * ready engine, and a scheduleSpeak alarm that makes the receiver speak.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import jarvis.reminder.bridge.TtsManager;
import jarvis.reminder.bridge.TtsReply;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    private final DartSide dart = new DartSide();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a voice with high quality, normal latency, no network requirement and no feature set.
     */
    private static Voice voice(String name, Locale locale) {
        return new Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);
    }

    private ShadowTextToSpeech engine() {
        // Reads the static engine, so it is only meaningful after a call has created one. The
        // setTtsVoice test shows that setTtsVoice alone leaves it null.
        return shadowOf(TtsManager.tts);
    }

    @Test
    public void speakAnswersAtOnceAndSpeaksOnceTheEngineIsReady() throws Exception {
        dart.playTts = false;
        // The answer true comes before the engine is ready, and the text itself is spoken only
        // after the successful init.
        assertEquals(true, dart.call("speak", "text", "hola").value);
        assertNull(engine().getLastSpokenText());
        dart.initTts(TextToSpeech.SUCCESS);
        assertEquals("hola", engine().getLastSpokenText());
    }

    @Test
    public void speakAndWaitAnswersWhenTheUtteranceIsDone() throws Exception {
        dart.playTts = false;
        DartSide.Answer answer = dart.send(DartSide.WAKE, "speakAndWait", "text", "listo");
        assertFalse(answer.done);
        dart.initTts(TextToSpeech.SUCCESS);
        assertEquals(true, answer.value);
        assertEquals(List.of("listo"), engine().getSpokenTextList());
    }

    @Test
    public void getTtsVoicesListsTheSpanishVoicesOnly() throws Exception {
        // Of the three voices, only the two Spanish ones may be listed. Each is listed as a map of
        // its name and its locale tag, so es_US appears as "es-US".
        ShadowTextToSpeech.addVoice(voice("es-es-x-eea", new Locale("es", "ES")));
        ShadowTextToSpeech.addVoice(voice("es-us-x-esc", new Locale("es", "US")));
        ShadowTextToSpeech.addVoice(voice("en-us-x-sfg", Locale.US));
        List<?> voices = (List<?>) dart.call("getTtsVoices").value;
        assertEquals(2, voices.size());
        assertTrue(voices.contains(Map.of("name", "es-us-x-esc", "locale", "es-US")));
    }

    @Test
    public void getTtsVoicesIsEmptyWithoutAnEngine() {
        DartSide.Answer answer = new DartSide.Answer();
        // TtsReply is run directly, without any engine having been created, and must answer an
        // empty list rather than fail.
        new TtsReply(answer, 1).invoke();
        assertEquals(List.of(), answer.value);
    }

    @Test
    public void warmTtsAnswersAfterInit() throws Exception {
        dart.playTts = false;
        DartSide.Answer answer = dart.send(DartSide.WAKE, "warmTts");
        assertFalse(answer.done);
        dart.initTts(TextToSpeech.SUCCESS);
        assertEquals(true, answer.value);
    }

    @Test
    public void setTtsVoiceStoresTheSettingsAndAppliesThemToAReadyEngine() throws Exception {
        ShadowTextToSpeech.addVoice(voice("es-mx-x-ism", new Locale("es", "MX")));
        // Only the rate 0.8 is given, so the stored pitch of 1.0 shows the default being saved
        // along with it. No engine is created by this call.
        dart.call("setTtsVoice", "locale", "es-MX", "name", "es-mx-x-ism", "rate", 0.8);
        SharedPreferences prefs = app.getSharedPreferences("jarvis_tts", Context.MODE_PRIVATE);
        assertEquals("es-MX", prefs.getString("voice_locale", null));
        assertEquals(0.8f, prefs.getFloat("speech_rate", 0), 0.001f);
        assertEquals(1.0f, prefs.getFloat("voice_pitch", 0), 0.001f);
        assertNull(TtsManager.tts);

        // warmTts creates the engine, and the engine must pick up the saved voice name.
        dart.call("warmTts");
        assertEquals("es-mx-x-ism", engine().getCurrentVoice().getName());
        // On an engine that is already ready, a locale-only change is applied at once.
        dart.call("setTtsVoice", "locale", "es-ES");
        assertEquals(new Locale("es", "ES"), engine().getCurrentLanguage());
    }

    @Test
    public void stopSpeakStopsTheEngineAndDropsQueuedSpeech() throws Exception {
        dart.playTts = false;
        DartSide.Answer waiting = dart.send(DartSide.WAKE, "speakAndWait", "text", "tarde");
        // stopSpeak comes before init. The held speakAndWait is still answered true after init,
        // but its text is never spoken.
        dart.call("stopSpeak");
        assertTrue(engine().isStopped());
        dart.initTts(TextToSpeech.SUCCESS);
        assertEquals(true, waiting.value);
        assertNull(engine().getLastSpokenText());
    }

    @Test
    public void failedInitStillAnswersQueuedCalls() throws Exception {
        dart.playTts = false;
        DartSide.Answer warm = dart.send(DartSide.WAKE, "warmTts");
        DartSide.Answer spoken = dart.send(DartSide.WAKE, "speakAndWait", "text", "hola");
        // An ERROR init still answers both held calls with true, and nothing is spoken.
        dart.initTts(TextToSpeech.ERROR);
        assertEquals(true, warm.value);
        assertEquals(true, spoken.value);
        assertNull(engine().getLastSpokenText());
    }

    @Test
    public void theAlarmMakesJarvisSpeakReceiverSpeakItsText() throws Exception {
        dart.call("scheduleSpeak", "id", 3, "atMillis", 1_000L, "text", "tomar agua");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the single scheduled alarm delivers its intent to the receiver, regardless of its
        // trigger time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        dart.initTts(TextToSpeech.SUCCESS);
        dart.initTts(TextToSpeech.SUCCESS);
        assertEquals("tomar agua", engine().getLastSpokenText());
    }
}
