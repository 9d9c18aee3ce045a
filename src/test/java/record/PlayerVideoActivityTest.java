/*
 * Tests `PlayerVideoActivity` with Robolectric's shadowed `MediaPlayer`. Each test registers media
 * info for a path and builds the activity from an intent carrying "videoPath". It then fires
 * `surfaceCreated` on the fake holder's callbacks, as a display would, and idles the main looper
 * so the player prepares and starts. The upload tests click `btSub`, watch the progress dialog,
 * and check either the bytes stored on the local server or the failure toast.
 */
package record;

import android.app.Dialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvilor.flutter_ahj_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import testutil.WithLocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video screen, started from its intent; uploads go to the local server (api.upload.example). */
public class PlayerVideoActivityTest extends WithLocalServer {

    private PlayerVideoActivity open(String videoPath) {
        // "videoPath" is both what the player plays and what the upload sends.
        Intent intent = new Intent().putExtra("videoPath", videoPath);
        intent.setClassName("com.evvilor.flutter_ahj_app", PlayerVideoActivity.class.getName());
        return Robolectric.buildActivity(PlayerVideoActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheVideoAndUploadsIt() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        byte[] content = new byte[200000];
        // 200000 seeded random bytes, so the stored copy can be compared exactly.
        new Random(2).nextBytes(content);
        Files.write(video.toPath(), content);
        // the device's player knows this file: 10 s long, ready at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        PlayerVideoActivity a = open(video.getPath());

        // the device's display makes the surface
        SurfaceView surface = a.findViewById(R.id.video);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // Running the posted callbacks lets the player finish preparing and start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.player.isPlaying());
        // `videoTime` takes the player's duration, 10000 ms.
        assertEquals(10000, a.videoTime);

        a.findViewById(R.id.btSub).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog stays up until the upload finishes.
        waitFor(() -> !dialog.isShowing());

        // The server stores the upload under a name ending in "_" plus the original file name;
        // exactly one such file must exist.
        File[] stored = server.files.listFiles((d, n) -> n.endsWith("_" + video.getName()));
        assertEquals(1, stored.length);
        assertArrayEquals(content, Files.readAllBytes(stored[0].toPath()));
        // A successful upload leaves the screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void aVideoNarrowerThanTheScreenTakesItsHeightAndKeepsItsRatio() throws Exception {
        // The file is empty, because the shadowed player reads only the registered media info.
        File video = File.createTempFile("tall", ".mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        PlayerVideoActivity a = open(video.getPath());
        SurfaceView surface = a.findViewById(R.id.video);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // the device's player reads a portrait video, 100 x 200
        ReflectionHelpers.setField(shadowOf(a.player), "videoWidth", 100);
        ReflectionHelpers.setField(shadowOf(a.player), "videoHeight", 200);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        int screenHeight = a.getResources().getDisplayMetrics().heightPixels;
        // A video narrower than the screen takes the full screen height, and its width keeps the
        // 100:200 ratio. With a screen height of 800, the surface becomes 400 x 800.
        assertEquals(screenHeight / 2 + "x" + screenHeight, surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
    }

    @Test
    public void failedUploadToastsAndFinishes() {
        // No such file exists, so the upload fails.
        PlayerVideoActivity a = open(new File("/nonexistent/gone.mp4").getPath());
        a.findViewById(R.id.btSub).performClick();
        // A failed upload finishes the activity, which is what the loop waits for.
        waitFor(a::isFinishing);

        assertEquals("文件上传失败", ShadowToast.getTextOfLatestToast());
        // The progress dialog is dismissed before finishing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
