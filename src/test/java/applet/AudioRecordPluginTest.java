/*
 * Tests the startRecord/stopRecord plugin against the simulated microphone. A granted start
 * records until stopRecord and answers with an MP3 temp file. A refused OS permission fails the
 * call, and revoking the record scope mid-recording ends it with a file. The start call is
 * answered only when recording ends, so the tests poll for that answer.
 */
package applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;

public class AudioRecordPluginTest extends AppletRuntime {
    /**
     * Created with the test, so every AudioRecord in it reads an 8 kHz tone from this source.
     */
    private final Microphone microphone = new Microphone(8000);
    private AudioRecordPlugin plugin;

    @After
    public void close() {
        // Runs after each test, so plugin must have been opened by then.
        plugin.onDestroy();
        microphone.unplug();
    }

    private AudioRecordPlugin open(FinAppHomeActivity activity) {
        plugin = new AudioRecordPlugin(activity);
        plugin.onCreate();
        return plugin;
    }

    @Test
    public void startRecordThenStopRecordAnswersTheMp3File() throws Exception {
        // Granting the permission first leaves the scope dialog as the only prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FinAppHomeActivity activity = openApplet("app1", null);
        open(activity);

        Answer start = new Answer(activity);
        plugin.invoke("app1", "startRecord", new JSONObject(), start);
        answerScopeDialog(true);
        // 8000 samples is one second at 8 kHz.
        waitFor("a second of sound", () -> microphone.samples.get() >= 8000);
        // The activity reports the microphone as in use while recording and as free after stop.
        assertTrue(activity.isUsingRecord());

        Answer stop = new Answer(activity);
        plugin.invoke("app1", "stopRecord", new JSONObject(), stop);
        // stopRecord itself answers an empty object, and the file goes to the start call's answer,
        // which is polled for next.
        assertEquals(0, stop.success.length());
        waitFor("the recording's file", () -> start.success != null);
        assertFalse(activity.isUsingRecord());

        String tempFilePath = start.success.getString("tempFilePath");
        // The file name carries eight date digits and three two-digit time parts, followed by
        // .mp3.
        assertTrue(tempFilePath, tempFilePath.matches("finfile://tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.mp3"));
        File file = new File(FinAppClient.INSTANCE.getAppletApiManager().getFinFileAbsolutePath(activity, "app1", tempFilePath));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, in.read(head));
        }
        // An MPEG audio frame starts with eleven set sync bits: all of the first byte and the top
        // three bits of the second.
        assertTrue("an MPEG audio frame", (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        // 8 kHz mono MPEG 2.5 at LAME's default rate: about 1.1 KB a second
        assertTrue(file.length() > 500);
    }

    @Test
    public void aRefusedMicrophoneFailsAndARevokedScopeStopsTheRecording() throws Exception {
        // No permission is granted here, so after the scope dialog the plugin has to ask for
        // RECORD_AUDIO.
        FinAppHomeActivity activity = openApplet("app1", null);
        open(activity);
        Answer denied = new Answer(activity);
        plugin.invoke("app1", "startRecord", new JSONObject(), denied);
        answerScopeDialog(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is answered as the OS would after a refusal, reusing its own request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("startRecord:fail unauthorized, permission denied: android.permission.RECORD_AUDIO", denied.errMsg());
        Answer refused = new Answer(activity);
        plugin.invoke("app1", "startRecord", new JSONObject(), refused);
        // After the refusal, the next startRecord fails with auth deny, and no dialog is answered.
        assertEquals("startRecord:fail auth deny", refused.errMsg());

        // allowed again (the runtime's settings), then revoked while recording
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sets scope.record for app1 directly, as the runtime's settings would.
        AppletScopeManager settings = new AppletScopeManager(activity, "app1");
        settings.authResultCallback("scope.record", true);
        Answer start = new Answer(activity);
        plugin.invoke("app1", "startRecord", new JSONObject(), start);
        // 800 samples is a tenth of a second, which shows the recording has started.
        waitFor("sound", () -> microphone.samples.get() >= 800);
        // Revoking the scope while recording must end the recording and deliver the start answer
        // with the file so far.
        settings.authResultCallback("scope.record", false);
        waitFor("the recording to stop", () -> start.success != null);
        assertTrue(start.success.getString("tempFilePath").endsWith(".mp3"));
    }
}
