/*
 * Checks the Vosk bridge and the listening service. Without a model, the calls answer false or an
 * empty transcript. extractModel unpacks a zip into a folder holding the model's am and conf
 * files, never writes entries outside that folder, returns the earlier folder when later given a
 * missing zip, and gives null when there is no am folder. stopVoskListen answers with the last
 * partial text and also sends it as a final event. startListenService needs the microphone grant,
 * and the running service streams microphone PCM on jarvis.reminder/wake_pcm until it is paused or
 * stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jarvisreminder.jarvis_reminder.JarvisListenService;

import jarvis.reminder.bridge.VoskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoskTest {
    private static final String PCM = "jarvis.reminder/wake_pcm";
    private final DartSide dart = new DartSide();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each entry's content is the bytes of its own name, so reading a file back shows which entry
     * it came from. The zip is always written to the same model.zip in the cache folder, replacing
     * any earlier one.
     */
    private File zip(String... names) throws Exception {
        File zip = new File(app.getCacheDir(), "model.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return zip;
    }

    @Test
    public void callsThatNeedAModelAnswerFalseOrEmptyWithoutOne() throws Exception {
        assertEquals(false, dart.call("initVosk").value);
        assertEquals(false, dart.call("startVoskListen").value);
        assertEquals(false, dart.call("isVoskReady").value);
        // This is 320 zero bytes of PCM, and without a model the transcript must be the empty
        // string.
        assertEquals("", dart.call("transcribeVoskBuffer", "pcm", new byte[320]).value);
    }

    @Test
    public void extractModelUnpacksAnExplicitZipOnce() throws Exception {
        // The last two entries climb out of the folder with "..". The test expects neither one to
        // be written above the model folder or into the files folder.
        File zip = zip("vosk-model-small-es-0.42/am/final.mdl", "vosk-model-small-es-0.42/conf/model.conf",
                "../evil.txt", "vosk-model-small-es-0.42/../../up.txt");
        // The returned folder is the one that holds am and conf, so entry paths are checked
        // relative to it.
        File dir = VoskManager.extractModel(app, zip.getPath());
        assertEquals("vosk-model-small-es-0.42/am/final.mdl",
                Files.readString(new File(dir, "am/final.mdl").toPath()));
        assertTrue(new File(dir, "conf/model.conf").isFile());
        assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
        assertFalse(new File(app.getFilesDir(), "up.txt").exists());
        // A path to a zip that does not exist still returns the folder extracted earlier, so
        // extraction is not repeated.
        assertEquals(dir, VoskManager.extractModel(app, "/missing.zip"));
    }

    @Test
    public void extractModelGivesNullWithoutAnAmFolder() throws Exception {
        assertNull(VoskManager.extractModel(app, zip("conf/model.conf").getPath()));
    }

    @Test
    public void stopVoskListenAnswersTheTranscriptAndSendsItAsFinal() throws Exception {
        // Subscribing to the vosk stream with null arguments lets the final event reach
        // dart.received.
        dart.messenger.listen("jarvis.reminder/vosk", null);
        // The statics are set directly to stand for a listening session that has a partial
        // transcript.
        VoskManager.partialText = "recordar pan";
        VoskManager.listening = true;
        assertEquals("recordar pan", dart.call("stopVoskListen").value);
        assertFalse(VoskManager.listening);
        assertEquals(Map.of("type", "final", "text", "recordar pan"), dart.received.get(0)[1]);
    }

    @Test
    public void startListenServiceNeedsTheMicrophoneGrant() throws Exception {
        // Without RECORD_AUDIO, the call answers false, asks the activity for the permission and
        // starts no service.
        assertEquals(false, dart.call("startListenService").value);
        assertNotNull(shadowOf(dart.activity.get()).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant, the phrase is saved in the jarvis_listen preferences along with
        // wake_running, and it is also passed as the phrase extra of the LISTEN_START intent.
        assertEquals(true, dart.call("startListenService", "phrase", "OYE").value);
        SharedPreferences prefs = app.getSharedPreferences("jarvis_listen", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("wake_running", false));
        assertEquals("OYE", prefs.getString("wake_phrase", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.jarvisreminder.jarvis_reminder.LISTEN_START", started.getAction());
        assertEquals("OYE", started.getStringExtra("phrase"));
    }

    @Test
    public void theServiceStreamsTheMicrophoneUntilPausedOrStopped() throws Exception {
        // The fake microphone source sets the first byte to 42, sleeps 5 ms so the read loop does
        // not spin, and reports 4 bytes read. Each chunk sent should therefore be {42, 0, 0, 0}.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                data[offset] = 42;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) { }
                return 4;
            }
        });
        // The PCM stream is subscribed before the service starts, so its chunks have somewhere to
        // go.
        dart.messenger.listen(PCM, null);
        Intent start = new Intent(app, JarvisListenService.class).putExtra("phrase", "OYE");
        ServiceController<JarvisListenService> service =
                Robolectric.buildService(JarvisListenService.class, start).create().startCommand(0, 1);
        // The service must have gone to the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        awaitPcm();
        assertArrayEquals(new byte[] {42, 0, 0, 0}, (byte[]) dart.received.get(0)[1]);

        dart.call("pauseListenMic");
        dart.received.clear();
        // 30 ms covers several fake reads. If the mic were still streaming, idle would let a chunk
        // arrive, so an empty list shows the pause holds.
        Thread.sleep(30);
        dart.idle();
        assertTrue(dart.received.isEmpty());
        dart.call("resumeListenMic");
        awaitPcm();

        dart.call("stopListenService");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // getBoolean defaults to true here, so a missing key would also fail and the flag must
        // really be stored as false.
        assertFalse(app.getSharedPreferences("jarvis_listen", Context.MODE_PRIVATE).getBoolean("wake_running", true));
    }

    private void awaitPcm() throws Exception {
        dart.received.clear();
        // Polls up to 300 times with 10 ms sleeps, about 3 s in all, running idle each round so
        // queued deliveries can run. If nothing arrives, get(0) throws and the test fails.
        for (int i = 0; i < 300 && dart.received.isEmpty(); i++) {
            Thread.sleep(10);
            dart.idle();
        }
        assertEquals(PCM, dart.received.get(0)[0]);
    }
}
