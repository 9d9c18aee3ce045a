/*
 * Tests HttpClient's post helpers against a local route that replies with the JSON string sent in
 * the request's "answer" field, so each case picks its own response body. postwxHttp passes only
 * code 0 to onSuccess. postHttpAndHearder also passes 200 and sends the token both as a Bearer
 * header and in the body. Other codes toast the server's msg and call onError with an empty
 * string, and a failed request also reaches onError. The last test checks that ProgressDialogHttp
 * does not show a cancelled dialog again.
 */
package base.httputils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import testutil.WithLocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The result-code rules of HttpClient's posts; the API (api.example) is played by the test on the local server. */
public class HttpClientTest extends WithLocalServer {
    /**
     * Callback events in the order heard; post clears it before each request and returns its first
     * entry.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The Authorization header and body of the last request are set from the route handler and
     * read by the test, so they are held in atomic references.
     */
    private final AtomicReference<String> auth = new AtomicReference<>();
    private final AtomicReference<String> body = new AtomicReference<>();
    private Context ctx;

    private final HttpCallBack callBack = new HttpCallBack() {
        @Override
        public void onSuccess(String result) {
            calls.add("success " + result);
        }

        @Override
        public void onError(String result) {
            calls.add("error " + result);
        }
    };

    @Before
    public void api() {
        ctx = RuntimeEnvironment.getApplication();
        // answers with the "answer" the test put in the request
        server.route("api.example", "POST", "/v1/test/", ex -> {
            auth.set(ex.header("Authorization"));
            body.set(ex.bodyText());
            // The reply body is the answer string itself, so "not json" sends back a body that is
            // not JSON.
            String answer = com.google.gson.JsonParser.parseString(ex.bodyText()).getAsJsonObject().get("answer").getAsString();
            ex.json(200, answer);
        });
    }

    /**
     * The token variant posts to detail and the plain one posts to saveLiveChat.
     */
    private String post(boolean withToken, String answer) {
        return post(withToken ? "https://api.example/v1/test/detail" : "https://api.example/v1/test/saveLiveChat", withToken, answer);
    }

    /** What the callback heard, after the toast if one was shown. */
    private String post(String url, boolean withToken, String answer) {
        calls.clear();
        // Reset so that a toast from an earlier post is not mistaken for this one's.
        ShadowToast.reset();
        Map<String, Object> map = new HashMap<>();
        map.put("answer", answer);
        if (withToken) {
            HttpClient.postHttpAndHearder(ctx, url, "tok-1", map, callBack);
        } else {
            HttpClient.postwxHttp(ctx, url, map, callBack);
        }
        // The callback comes later; waitFor polls until it has been heard.
        waitFor(() -> !calls.isEmpty());
        // For example, code 200 with a msg sent through the plain post gives "toast" plus the msg,
        // then "error " with an empty result.
        return (ShadowToast.getLatestToast() == null ? "" : "toast " + ShadowToast.getTextOfLatestToast() + ", ") + calls.get(0);
    }

    @Test
    public void postwxHttpPassesOnlyCodeZero() {
        assertEquals("success {\"code\":0,\"data\":1}", post(false, "{\"code\":0,\"data\":1}"));
        // Code 200 is not accepted by this variant, unlike the token variant.
        assertEquals("toast 没有权限, error ", post(false, "{\"code\":200,\"msg\":\"没有权限\"}"));
        assertEquals("error ", post(false, "not json"));
        // The plain post sends no Authorization header.
        assertNull(auth.get());
    }

    @Test
    public void aFailedRequestReachesTheCallersOnError() {
        // /v1/none has no route, so the request fails; both helpers report onError with an empty
        // string and show no toast.
        assertEquals("error ", post("https://api.example/v1/none", false, "{}"));
        assertEquals("error ", post("https://api.example/v1/none", true, "{}"));
    }

    @Test
    public void aCancelledDialogIsNotShownAgainForAnotherScreen() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogHttp.showProgressDialog(first);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first screen's dialog is cancelled and its activity finished before a second screen
        // asks for a dialog.
        dialog.cancel();
        first.finish();
        waitFor(() -> true);

        ProgressDialogHttp.showProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
        // The new screen gets a new dialog rather than the cancelled one shown again.
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
        // Dismissed so that the dialog does not outlive the test.
        ProgressDialogHttp.disMissDialog();
    }

    @Test
    public void postHttpAndHearderAlsoPasses200AndSendsTheBearerToken() {
        assertEquals("success {\"code\":200}", post(true, "{\"code\":200}"));
        assertEquals("Bearer tok-1", auth.get());
        // The token is also in the JSON body; the body is the assert's message, so a failure shows
        // what was sent.
        assertTrue(body.get(), body.get().contains("\"token\":\"tok-1\""));
        assertEquals("success {\"code\":0}", post(true, "{\"code\":0}"));
        // Code 401 is neither 0 nor 200, so the msg is toasted and onError gets an empty string.
        assertEquals("toast 未报名, error ", post(true, "{\"code\":401,\"msg\":\"未报名\"}"));
    }
}
