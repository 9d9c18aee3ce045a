package com.lzy.okgo.callback;

/*
 * Stand-in for OkGo's FileCallback (see com.lzy.okgo.OkGo): writes the body to destFileDir/destFileName
 * (the url's last segment when no name is given), reporting progress on the main thread at most every
 * 100 ms and once at the end.
 */

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        String name = destFileName;
        if (name == null || name.isEmpty()) {
            List<String> segments = response.request().url().pathSegments();
            // Here the name comes only from the URL's last path segment, while OkGo first takes it
            // from the answer's Content-Disposition header.
            name = segments.get(segments.size() - 1);
        }
        File dir = new File(destFileDir);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        File file = new File(dir, name);
        okhttp3.ResponseBody body = response.body();
        if (body == null) throw new IOException("no body");
        long total = body.contentLength();
        long done = 0;
        long last = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - last >= 100 || done == total) {
                    last = now;
                    final Progress progress = new Progress(done, total);
                    Request.post(() -> downloadProgress(progress));
                }
            }
        }
        return file;
    }
}
