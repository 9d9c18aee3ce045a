/*
 * Tests the recorderManager api. Start, pause, resume and stop each answer the call and send a
 * matching onRecorderManager event, which a listener on the activity collects. Stop's event
 * describes the file, and onFrameRecorded events carry the raw audio. The tests read events
 * through methods() and last(), which skip frames, and poll with waitFor for what the recording
 * thread sends later. Further tests cover a recording that ends at its duration and starts that
 * fail.
 */
package applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordManagerPluginTest extends AppletRuntime {
    /**
     * The microphone runs at 16 kHz, matching the sampleRate the tests request, so sample counts
     * convert directly to durations.
     */
    private final Microphone microphone = new Microphone(16000);
    /**
     * The helpers below iterate this list while holding its lock.
     */
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    private FinAppHomeActivity activity;
    private RecordManagerPlugin plugin;

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = openApplet("app1", null);
        // Asserts that every event arrives under the name onRecorderManager.
        activity.setServiceEventListener((event, params) -> {
            assertEquals("onRecorderManager", event);
            try {
                events.add(new JSONObject(params));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        plugin = new RecordManagerPlugin(activity);
        plugin.onCreate();
    }

    @After
    public void close() {
        plugin.onDestroy();
        microphone.unplug();
    }

    /**
     * Wraps a recorderManager call as {method, data}, leaving data out when it is null, and idles
     * so main-thread work finishes before the answer is read.
     */
    private Answer call(String method, JSONObject data) throws Exception {
        Answer answer = new Answer(activity);
        JSONObject param = new JSONObject().put("method", method);
        if (data != null) {
            param.put("data", data);
        }
        plugin.invoke("app1", "recorderManager", param, answer);
        idle();
        return answer;
    }

    /**
     * Lists non-frame event names, each once, in the order they were first seen; a repeated name
     * does not show again.
     */
    private List<String> methods() {
        List<String> methods = new ArrayList<>();
        synchronized (events) {
            for (JSONObject e : events) {
                String m = e.optString("method");
                if (!m.equals("onFrameRecorded") && !methods.contains(m)) {
                    methods.add(m);
                }
            }
        }
        return methods;
    }

    /** The latest event other than a frame. */
    private JSONObject last() {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (!events.get(i).optString("method").equals("onFrameRecorded")) {
                    return events.get(i);
                }
            }
        }
        // With no such event this returns an empty object, so optString answers an empty string
        // and polling can go on.
        return new JSONObject();
    }

    @Test
    public void startPauseResumeStopSendTheirEventsAndStopNamesTheWavFile() throws Exception {
        Answer start = new Answer(activity);
        // frameSize 1 asks for frames of 1024 bytes, as checked below. Format wav with one channel
        // gives a 44-byte header and 2 bytes a sample.
        plugin.invoke("app1", "recorderManager", new JSONObject().put("method", "start").put("data",
                new JSONObject().put("format", "wav").put("sampleRate", 16000).put("numberOfChannels", 1).put("frameSize", 1)), start);
        answerScopeDialog(true);
        // Once the scope is allowed, start answers success with an empty object, and onStart has
        // already been sent.
        assertEquals(0, start.success.length());
        assertEquals("onStart", last().getString("method"));
        // 3200 samples is 0.2 s at 16 kHz.
        waitFor("sound", () -> microphone.samples.get() >= 3200);

        assertTrue(call("pause", null).success != null);
        assertEquals("onPause", last().getString("method"));
        // The first sleep lets any read already under way finish, and the next 200 ms must add no
        // samples.
        Thread.sleep(100);
        long paused = microphone.samples.get();
        Thread.sleep(200);
        assertEquals("the microphone is not read while paused", paused, microphone.samples.get());

        call("resume", null);
        assertEquals("onResume", last().getString("method"));
        // Recording again means another 3200 samples beyond the count at the pause.
        waitFor("more sound", () -> microphone.samples.get() >= paused + 3200);

        call("stop", null);
        // onStop comes from the recording thread, so the test polls for it.
        waitFor("onStop", () -> methods().contains("onStop"));
        // Each lifecycle event appears exactly once, in this order.
        assertEquals(List.of("onStart", "onPause", "onResume", "onStop"), methods());

        JSONObject stop = last().getJSONObject("data");
        long samples = microphone.samples.get();
        // Duration in ms is derived from every sample handed out, so none were lost; 9600 samples
        // give 600 ms.
        assertEquals(samples * 1000 / 16000, stop.getLong("duration"));
        String tempFilePath = stop.getString("tempFilePath");
        assertTrue(tempFilePath, tempFilePath.matches("finfile://tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.wav"));
        File file = new File(FinAppClient.INSTANCE.getAppletApiManager().getFinFileAbsolutePath(activity, "app1", tempFilePath));
        byte[] wav = Files.readAllBytes(file.toPath());
        // fileSize matches the file on disk.
        assertEquals(file.length(), stop.getLong("fileSize"));
        // A 44-byte header plus 2 bytes per mono 16-bit sample, so 9600 samples give a 19244-byte
        // file.
        assertEquals(44 + samples * 2, wav.length);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size at offset 4 counts everything after its own first 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        // Offset 22 holds the channel count, 24 the sample rate and 40 the data size in bytes.
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(samples * 2, header.getInt(40));

        // the frames carry every recorded byte, in 1 KB pieces, the last one marked
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        List<JSONObject> frameEvents = new ArrayList<>();
        for (JSONObject e : events) {
            if (e.getString("method").equals("onFrameRecorded")) {
                frameEvents.add(e.getJSONObject("data"));
                frames.write(Base64.decode(e.getJSONObject("data").getString("frameBuffer"), Base64.NO_WRAP));
            }
        }
        // Every frame but the final one is a full 1024 bytes and is not marked last.
        for (int i = 0; i < frameEvents.size() - 1; i++) {
            assertFalse(frameEvents.get(i).getBoolean("isLastFrame"));
            assertEquals(1024, Base64.decode(frameEvents.get(i).getString("frameBuffer"), Base64.NO_WRAP).length);
        }
        // The final frame event is the one marked last.
        assertTrue(frameEvents.get(frameEvents.size() - 1).getBoolean("isLastFrame"));
        byte[] pcm = new byte[wav.length - 44];
        System.arraycopy(wav, 44, pcm, 0, pcm.length);
        // Joined in order, the frames equal the WAV data after its 44-byte header.
        assertArrayEquals(pcm, frames.toByteArray());
        // The microphone is released once recording has stopped.
        assertFalse(activity.isUsingRecord());
    }

    @Test
    public void aRecordingStopsByItselfAtItsDuration() throws Exception {
        Answer start = new Answer(activity);
        plugin.invoke("app1", "recorderManager", new JSONObject().put("method", "start").put("data",
                new JSONObject().put("format", "PCM").put("sampleRate", 16000).put("duration", 500)), start);
        answerScopeDialog(true);
        // onStop comes without any stop call once the duration is reached.
        waitFor("onStop", () -> last().optString("method").equals("onStop"));
        JSONObject stop = last().getJSONObject("data");
        // The duration is exactly 500, so the recording is cut at the requested length.
        assertEquals(500, stop.getLong("duration"));
        // The extension is lowercase even though the format was given as PCM.
        assertTrue(stop.getString("tempFilePath").endsWith(".pcm"));
        // stereo (numberOfChannels other than 1): 16000 frames of two 16-bit samples
        assertEquals(500 * 16 * 2 * 2, stop.getLong("fileSize"));
    }

    @Test
    public void badStartsAndUnknownMethodsFail() throws Exception {
        Answer noTime = new Answer(activity);
        // A duration of 0 is refused.
        plugin.invoke("app1", "recorderManager", new JSONObject().put("method", "start")
                .put("data", new JSONObject().put("duration", 0)), noTime);
        answerScopeDialog(true);
        assertEquals("start:fail record fail", noTime.errMsg());
        // The same failure is also sent to the applet as onError, with the call's errMsg.
        assertEquals("onError", last().getString("method"));
        assertEquals("start:fail record fail", last().getJSONObject("data").getString("errMsg"));

        // 1L << 31 is 2147483648, one above the largest int, so frameSize must fit in an int.
        Answer bigFrames = call("start", new JSONObject().put("frameSize", 1L << 31));
        assertEquals("start:fail frameSize is greater than 2147483647", bigFrames.errMsg());
        // Without data, start fails through the no-argument onFail, which is recorded as the
        // string fail.
        assertEquals("fail", call("start", null).answers.get(0));
        // rewind is not a recorderManager method.
        assertEquals("fail", call("rewind", null).answers.get(0));

        // AAC has no encoder here: the recorder's error reaches the applet
        call("start", new JSONObject().put("format", "aac"));
        // Waits for an onError that has an errCode, which tells it apart from the earlier onError
        // that carried only errMsg.
        waitFor("onError", () -> last().optString("method").equals("onError") && last().optJSONObject("data").has("errCode"));
        assertEquals(10001, last().getJSONObject("data").getInt("errCode"));
        // The failure comes before any sample is read.
        assertEquals(0, microphone.samples.get());

        // With the permission now denied, start asks the OS again, and the test refuses the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Answer denied = call("start", new JSONObject());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal fails the call with the denied permission named in errMsg.
        assertEquals("start:fail unauthorized, permission denied: android.permission.RECORD_AUDIO", denied.errMsg());
    }
}
