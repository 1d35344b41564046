/*
 * Reads an enabled flag from the jarvis_haptics preferences, defaulting to on, then plays a
 * one-shot waveform.
 */
package haptics;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Vibrates for a kind of event unless setVibration turned it off. */
public final class Vibration {
    /**
     * The timings alternate off and on in milliseconds from a zero delay: three pulses of 400, 400
     * and 600 ms with 200 ms gaps.
     */
    private static final long[] REMINDER = {0, 400, 200, 400, 200, 600};
    private static final long[] SHORT = {0, 60};

    public static void vibrate(Context context, String kind) {
        boolean enabled = context.getApplicationContext()
                .getSharedPreferences("jarvis_haptics", Context.MODE_PRIVATE).getBoolean("enabled", true);
        if (!enabled) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index -1 plays the pattern once; any kind other than reminder gets the 60 ms tap.
        vibrator.vibrate(VibrationEffect.createWaveform("reminder".equals(kind) ? REMINDER : SHORT, -1));
    }
}
