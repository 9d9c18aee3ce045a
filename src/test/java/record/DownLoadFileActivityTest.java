/*
 * Exercises `DownLoadFileActivity` against files served by the local test server. `open` builds
 * the activity from its intent, and each test clicks download, then polls with `waitFor` until the
 * screen settles. The success path checks the final progress text and bar, the swapped buttons,
 * `RESULT_OK`, the bytes saved under external storage, and the `FileProvider` view intent. The
 * failure path checks the toast and that the views return to their initial state.
 */
package record;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvilor.flutter_ahj_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import testutil.WithLocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download screen, started from its intent, against the local server (media.example). */
public class DownLoadFileActivityTest extends WithLocalServer {

    private DownLoadFileActivity open(String url, String name) {
        // "downUrl" is fetched and "fileName" is shown in `tvFileName`. "custName" names the saved
        // file under ahj/: "report.pdf" is saved as ahj/report.pdf.
        Intent intent = new Intent()
                .putExtra("downUrl", url)
                .putExtra("fileName", "报告.pdf")
                .putExtra("custName", name);
        // The component is set by class name in the app's own package so Robolectric can resolve
        // the activity.
        intent.setClassName("com.evvilor.flutter_ahj_app", DownLoadFileActivity.class.getName());
        return Robolectric.buildActivity(DownLoadFileActivity.class, intent).setup().get();
    }

    @Test
    public void downloadsWithProgressThenOpensTheFile() throws Exception {
        // 3*1048576/2 = 1572864 bytes, exactly 1.5 MB, which the final progress text shows as
        // 1.5MB/1.5MB.
        byte[] content = new byte[3 * 1048576 / 2];
        // A seeded generator, so the content is the same on every run.
        new Random(1).nextBytes(content);
        Files.write(new File(server.files, "report.pdf").toPath(), content);
        DownLoadFileActivity a = open("https://media.example/files/report.pdf", "report.pdf");
        assertEquals("报告.pdf", ((TextView) a.findViewById(R.id.tvFileName)).getText().toString());

        a.findViewById(R.id.cvDownload).performClick();
        View open = a.findViewById(R.id.cvOpen);
        // The open button appearing marks the end of the download, so the checks below see the
        // final state.
        waitFor(() -> open.getVisibility() == View.VISIBLE);

        // the progress shown last: all of it, in MB
        assertEquals("正在下载...(1.5MB/1.5MB)", ((TextView) a.findViewById(R.id.tvProgress)).getText().toString());
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.proBar)).getProgress());
        assertEquals(View.GONE, a.findViewById(R.id.proBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cvDownload).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvOver).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "ahj/report.pdf");
        // The saved file holds exactly the bytes the server sent.
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

        open.performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file is handed out as a content URI from the app's `FileProvider`, with read
        // permission granted to the viewer.
        assertTrue(viewer.getData().toString(), viewer.getData().toString().startsWith("content://com.evvilor.flutter_ahj_app.fileProvider/"));
        assertTrue(viewer.getData().getPath().endsWith("/ahj/report.pdf"));
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadResetsTheScreenAndToasts() {
        // No file of this name is on the server, so the download fails.
        DownLoadFileActivity a = open("https://media.example/files/missing.pdf", "missing.pdf");
        a.findViewById(R.id.cvDownload).performClick();
        // The toast is the signal that the failure has been handled.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cvDownload).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cvOpen).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.proBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvProgress).getVisibility());
    }
}
