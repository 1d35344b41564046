package jarvis.reminder.bridge;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import h4.KeyValue;
import h4.VoidResult;

import i4.CollectionUtils;
import i4.Maps;
import i4.NoItems;

import j1.ResultCallback;

import java.util.ArrayList;

import s4.Thunk;

/**
 * Según el modo responde true o las voces en español disponibles para TTS como lista de mapas.
 */
public final class VoiceListSupplier implements Thunk {

    public final int mode;
    public final ResultCallback callback;

    public VoiceListSupplier(ResultCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        // Only mode 1 lists voices; every other mode just replies TRUE.
        switch (mode) {
            case 0: {
                this.callback.reply(Boolean.TRUE);
                break;
            }
            case 1: {
                java.util.Collection<?> voices = null;
                try {
                    // A missing engine or a throwing getVoices both end in the empty NoItems
                    // reply.
                    TextToSpeech tts = TtsManager.tts;
                    if (tts != null) voices = tts.getVoices();
                } catch (Exception ignored) {}

                Object result;
                if (voices != null) {
                    ArrayList<Object> es = new ArrayList<>();
                    for (Object o : voices) {
                        Voice v = (Voice) o;
                        String lang = v.getLocale().getLanguage();
                        // Only the language part is compared, so every Spanish region variant is
                        // kept.
                        if (lang != null && lang.equalsIgnoreCase("es")) {
                            es.add(o);
                        }
                    }

                    ArrayList<Object> voiceList = new ArrayList<>(CollectionUtils.sizeOrDefault(es));

                    for (Object o : es) {
                        Voice voice = (Voice) o;
                        // Each voice becomes a two-entry map with the keys "name" and "locale".
                        KeyValue[] entry = new KeyValue[2];
                        entry[0] = new KeyValue("name", voice.getName());
                        String locale = voice.getLocale().toLanguageTag().replace('_', '-');
                        entry[1] = new KeyValue("locale", locale);
                        voiceList.add(Maps.of(entry));
                    }
                    result = voiceList;
                } else {
                    result = NoItems.INSTANCE;
                }
                this.callback.reply(result);
                break;
            }
            default: {
                this.callback.reply(Boolean.TRUE);
            }
        }
        // The result travels through the callback; the return value is always VoidResult.
        return VoidResult.INSTANCE;
    }
}
