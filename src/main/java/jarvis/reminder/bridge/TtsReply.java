/*
 * Implements Function0, so it can be passed wherever TtsManager takes a callback. When invoked, it
 * answers its Result exactly once and ignores the return value. The voice list is read from
 * TtsManager.tts at invoke time, so it reflects whatever engine exists then.
 */
package jarvis.reminder.bridge;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Según el modo responde true o las voces en español disponibles para TTS como lista de mapas.
 */
public final class TtsReply implements Function0 {

    /**
     * Only 1 builds the voice list; 0 and every other value reply true.
     */
    public final int mode;
    public final Result callback;

    public TtsReply(Result callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        // Only mode 1 lists voices; every other mode just replies TRUE.
        switch (mode) {
            case 0: {
                this.callback.success(Boolean.TRUE);
                break;
            }
            case 1: {
                // Stays null when there is no engine or getVoices throws, which selects the
                // empty-list branch below.
                Set<Voice> voices = null;
                try {
                    // A missing engine or a throwing getVoices both end in the empty list
                    // reply.
                    TextToSpeech tts = TtsManager.tts;
                    if (tts != null) voices = tts.getVoices();
                } catch (Exception ignored) {}

                Object result;
                if (voices != null) {
                    ArrayList<Voice> es = new ArrayList<>();
                    for (Voice v : voices) {
                        String lang = v.getLocale().getLanguage();
                        // Only the language part is compared, so every Spanish region variant is
                        // kept.
                        if (lang != null && lang.equalsIgnoreCase("es")) {
                            es.add(v);
                        }
                    }

                    // Because es is a Collection, collectionSizeOrDefault returns es.size(), so
                    // the list is sized exactly.
                    ArrayList<Object> voiceList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(es, 10));

                    for (Voice voice : es) {
                        // Each voice becomes a two-entry map with the keys "name" and "locale".
                        Pair[] entry = new Pair[2];
                        entry[0] = new Pair("name", voice.getName());
                        // For a voice for Spanish as spoken in Spain, this yields "es-ES".
                        String locale = voice.getLocale().toLanguageTag().replace('_', '-');
                        entry[1] = new Pair("locale", locale);
                        voiceList.add(MapsKt.mapOf(entry));
                    }
                    result = voiceList;
                } else {
                    // Both a null voice set and an empty set end in an empty list, so in mode 1
                    // the caller always receives a list and never an error.
                    result = CollectionsKt.emptyList();
                }
                this.callback.success(result);
                break;
            }
            default: {
                this.callback.success(Boolean.TRUE);
            }
        }
        // The result travels through the callback; the return value is always Unit.
        return Unit.INSTANCE;
    }
}
