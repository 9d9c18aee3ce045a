/*
 * Runs RealSendLogRunnable's upload against the local server and checks the outcome that its
 * onSuccess reports. Upload records that flag. send runs the upload on a separate thread, waits
 * for it and returns the flag, which stays null if onSuccess was never called.
 */
package com.meituan.flutter_logan;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import testutil.WithLocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Log upload to logs.example, played by the local server. */
public class RealSendLogRunnableTest extends WithLocalServer {

    static class Upload extends RealSendLogRunnable {
        /**
         * Null until onSuccess runs.
         */
        Boolean success;

        @Override
        protected void onSuccess(boolean success) {
            this.success = success;
        }
    }

    private static Boolean send(Upload upload, File file) throws Exception {
        // Logan runs the upload on its own worker thread
        Thread t = new Thread(() -> upload.sendLog(file));
        t.start();
        // join waits at most 30 seconds; if the upload is still running after that, success reads
        // as null and the assertion fails.
        t.join(30000);
        return upload.success;
    }

    @Test
    public void uploadsTheFileAndDropsACopy() throws Exception {
        File log = File.createTempFile("logan", ".copy");
        byte[] content = "2026-12-17 line one\nline two\n".getBytes("UTF-8");
        Files.write(log.toPath(), content);
        Upload upload = new Upload();
        // The files already in the server's log folder are listed first, so that only the new
        // upload is compared.
        List<File> before = Arrays.asList(server.logs.listFiles());

        // No URL is set, so the upload goes to the runnable's default address, which the local
        // server answers.
        assertEquals(true, send(upload, log));
        List<File> stored = new ArrayList<>(Arrays.asList(server.logs.listFiles()));
        stored.removeAll(before);
        assertEquals(1, stored.size());
        assertArrayEquals(content, Files.readAllBytes(stored.get(0).toPath()));
        assertFalse("the .copy file is removed after the upload", log.exists());
    }

    @Test
    public void anotherCodeIsAFailure() throws Exception {
        File log = File.createTempFile("logan", ".log");
        Files.write(log.toPath(), "x".getBytes());
        AtomicReference<String> client = new AtomicReference<>();
        server.route("logs.example", "POST", "/busy", ex -> {
            client.set(ex.header("client"));
            // HTTP 200 with a body code of 503 must still count as a failure.
            ex.json(200, "{\"code\":503,\"msg\":\"busy\"}");
        });

        Upload busy = new Upload();
        busy.setUrl("https://logs.example/busy");
        assertEquals(false, send(busy, log));
        assertEquals("android", client.get());

        Upload notFound = new Upload();
        // No route serves this path, which is also a failure, and the log file is kept after both
        // failures.
        notFound.setUrl("https://logs.example/nowhere");
        assertEquals(false, send(notFound, log));
        assertEquals(true, log.exists());
    }
}
