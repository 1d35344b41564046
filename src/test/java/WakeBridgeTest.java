/*
 * Checks MainActivity's wake channel and the Android services it drives. The cached jarvis_main
 * engine is reused when the activity is built again. scheduleSpeak keeps one RTC_WAKEUP alarm per
 * id aimed at JarvisSpeakReceiver, and cancelSpeak removes it. hasMicPermission reports the
 * RECORD_AUDIO grant. requestListenPermissions asks for mic and notification permissions and opens
 * the battery prompt only while the app is not exempt. vibrate obeys setVibration, and
 * bringToForeground restarts the activity over the lock screen until it stops.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.jarvisreminder.jarvis_reminder.JarvisSpeakReceiver;
import com.jarvisreminder.jarvis_reminder.MainActivity;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WakeBridgeTest {
    private final DartSide dart = new DartSide();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void engineIsBuiltOnceAndReusedWithItsChannels() throws Exception {
        // The engine cached before another activity is built must be the very same object
        // afterwards.
        Object engine = FlutterEngineCache.instance.cachedEngines.get("jarvis_main");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(engine, FlutterEngineCache.instance.cachedEngines.get("jarvis_main"));
        // The channels still answer after the rebuild, and the microphone is not granted by
        // default.
        assertEquals(false, dart.call("hasMicPermission").value);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(dart.call("fly").notImplemented);
    }

    @Test
    public void scheduleSpeakSetsOneAlarmPerIdAndCancelSpeakRemovesIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(true, dart.call("scheduleSpeak", "id", 7, "atMillis", 5_000L, "text", "uno").value);
        // The same id 7 replaces the first alarm, leaving a single alarm at 9000 ms that carries
        // "dos".
        dart.call("scheduleSpeak", "id", 7, "atMillis", 9_000L, "text", "dos");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(9_000L, alarm.triggerAtTime);
        // The intent saved in the alarm's PendingIntent shows its target and extras.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(JarvisSpeakReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("dos", intent.getStringExtra("text"));
        assertEquals(7, intent.getIntExtra("id", 0));

        dart.call("cancelSpeak", "id", 7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void hasMicPermissionAnswersTheGrant() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, dart.call("hasMicPermission").value);
    }

    @Test
    public void requestListenPermissionsAsksTheActivityAndOpensTheBatteryPrompt() throws Exception {
        ShadowActivity activity = shadowOf(dart.activity.get());
        dart.call("requestListenPermissions");
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(91, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        Intent prompt = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:" + app.getPackageName(), prompt.getDataString());

        // Once the app is marked exempt from battery optimizations, the second request must not
        // open the prompt again.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The empty loop drains the intents left from the first request, so only the second
        // request's intents are checked.
        while (activity.getNextStartedActivity() != null) { }
        dart.call("requestListenPermissions");
        for (Intent started; (started = activity.getNextStartedActivity()) != null; ) {
            assertNotEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        }
    }

    @Test
    public void vibrateFollowsSetVibration() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With vibration disabled, vibrate with no kind must leave the vibrator idle.
        dart.call("setVibration", "enabled", false);
        dart.call("vibrate");
        assertFalse(shadowOf(vibrator).isVibrating());

        dart.call("setVibration", "enabled", true);
        // The kind "tap" is expected to give the pattern {0, 60}: no delay, then 60 ms on.
        dart.call("vibrate", "kind", "tap");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {0, 60}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void bringToForegroundWakesMainActivityOverTheLockScreen() throws Exception {
        MainActivity activity = dart.activity.get();
        dart.call("bringToForeground");
        // A new MainActivity intent carrying the jarvis_wake extra is started, and the current
        // activity is set to show when locked and to turn the screen on.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("jarvis_wake", false));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        // Pausing and then stopping the activity clears showWhenLocked, so it shows over the lock
        // screen only while it is visible.
        dart.activity.pause().stop();
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }
}
