/*
 * Tests the open_file channel call. For a path inside the app's files it starts an ACTION_VIEW
 * intent carrying a content URI from the app's FileProvider, a MIME type taken from the extension,
 * and read-grant and new-task flags, then answers null. A missing path, or one outside the
 * provider's paths, answers error code 231 and starts nothing.
 */
package com.evvilor.openFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import testutil.StartedApp;

public class OpenFilePluginTest extends StartedApp {
    private static final String CHANNEL = "com.evvilor/OpenFilePlugin";

    /**
     * Returns the intent the call started, after checking that the call answered null.
     */
    private Intent open(File file) {
        Map<String, Object> args = new HashMap<>();
        args.put("path", file.getAbsolutePath());
        Reply reply = call(CHANNEL, "open_file", args);
        assertTrue(reply.toString(), reply.answered); // the viewer opens; the call answers null
        assertNull(reply.value);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aFileInTheAppsFilesOpensInAViewerThroughTheFileProvider() throws Exception {
        // The extension is upper-case and still gives application/pdf, so the type lookup ignores
        // case.
        File file = new File(startApp().getFilesDir(), "docs/report.PDF");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "%PDF-1.4".getBytes());

        Intent view = open(file);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI maps filesDir to the provider's "files" path and keeps the rest of the file's
        // path.
        assertEquals("content://com.evvilor.flutter_ahj_app.fileProvider/files/docs/report.PDF", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The viewer reads through the content URI, which needs the read grant on the intent.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // the viewer can read it through the URI
        assertEquals("%PDF-1.4", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));
    }

    @Test
    public void theMimeTypeFollowsTheExtensionAndUnknownOnesGetTheGenericType() {
        File dir = startApp().getFilesDir();
        // These files are never written: the URI and type come from the path alone.
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                open(new File(dir, "a.docx")).getType());
        // Only the last extension counts, so "photo.2024.jpg" is image/jpeg.
        assertEquals("image/jpeg", open(new File(dir, "photo.2024.jpg")).getType());
        assertEquals("*/*", open(new File(dir, "data.xyz")).getType());
        assertEquals("*/*", open(new File(dir, "README")).getType());
    }

    @Test
    public void noPathOrAFileOutsideTheProvidersPathsAnswersAnError() {
        // No path and a file the provider does not cover both fail with the same code.
        assertEquals("231", call(CHANNEL, "open_file", new HashMap<>()).errorCode);
        Map<String, Object> args = new HashMap<>();
        args.put("path", "/proc/version");
        assertEquals("231", call(CHANNEL, "open_file", args).errorCode);
        // Neither failure started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
