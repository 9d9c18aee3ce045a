package record;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import testutil.WithLocalServer;

import static org.junit.Assert.assertEquals;

public class LocalServerSmokeTest extends WithLocalServer {
    @Test
    public void bothClientsTrustTheServer() throws Exception {
        Files.write(new File(server.files, "smoke.txt").toPath(), "hello".getBytes());
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://media.example/files/smoke.txt").build()).execute()) {
            assertEquals("hello", r.body().string());
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://img.example/a.png").openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            assertEquals("image/png", c.getContentType());
        }
    }
}
