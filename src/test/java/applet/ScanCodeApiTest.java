/*
 * Tests the scanCode device API inside an applet run by AppletRuntime. Invoking it asks for the
 * applet's camera scope through a dialog, then starts ScanCaptureActivity for a result under
 * request code 32, and onActivityResult turns what the scanner read into the success JSON. The
 * qrCode helper renders text into a real QR bitmap, and scan feeds it to a freshly built scanner,
 * so the whole decoding path runs. The second test checks that a refused scope or a denied camera
 * permission fails the call without starting the scanner, and that a scope refusal is remembered.
 */
package applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.api.AppHost;
import com.syvonix.lib.applet.api.device.ScanCodeApi;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.AppConfig;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScanCodeApiTest extends AppletRuntime {
    /**
     * Encodes the text with ZXing at 240 by 240 and paints each module black or white into an
     * ARGB_8888 bitmap, the form the scanner's preview frame takes.
     */
    private static Bitmap qrCode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // The pixel array is row-major at index y times width plus x, so in a 240-wide
                // matrix the module at x 3, y 2 lands at index 483.
                pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, m.getWidth(), 0, 0, m.getWidth(), m.getHeight());
        return bitmap;
    }

    /** The runtime's scanner, opened from the handler's intent, is shown a code; its result. */
    private static ShadowActivity scan(Intent intent, String text) throws Exception {
        // setup() takes the scanner through its creation lifecycle with the handler's intent, so
        // it sees whatever the API put in that intent, as a real launch would.
        ScanCaptureActivity scanner = Robolectric.buildActivity(ScanCaptureActivity.class, intent).setup().get();
        // onPreviewFrame returns true once it has decoded a code; the assert makes a failed decode
        // stop the test here rather than later with an empty result.
        assertTrue(scanner.onPreviewFrame(qrCode(text)));
        return shadowOf(scanner);
    }

    @Test
    public void scanCodeOpensTheScannerAndAnswersWhatItRead() throws Exception {
        // Granting CAMERA first leaves the scope dialog as the only prompt, so the first invoke
        // goes straight from the dialog to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FinAppHomeActivity activity = openApplet("app1", null);
        ScanCodeApi api = new ScanCodeApi(activity, new AppHost(new AppConfig("app1")));

        Answer answer = new Answer(activity);
        api.invoke("scanCode", new JSONObject(), answer);
        // The scanner is started only after the scope dialog is answered yes; the Answer records
        // the request code the API used.
        answerScopeDialog(true);
        assertEquals(32, answer.requestCode);
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanCaptureActivity.class.getName(), opened.getComponent().getClassName());

        // A link naming this applet: its path and decoded query are joined into the result's path,
        // so "pages/index" with "a%3D1" gives "pages/index?a=1".
        String code = "https://applet.example/open?appId=app1&path=pages/index&query=a%3D1";
        ShadowActivity scanner = scan(opened, code);
        assertEquals(Activity.RESULT_OK, scanner.getResultCode());
        api.onActivityResult(32, scanner.getResultCode(), scanner.getResultIntent(), answer);
        JSONObject result = answer.success;
        assertEquals(code, result.getString("result"));
        assertEquals("QR_CODE", result.getString("scanType"));
        assertEquals("utf-8", result.getString("charSet"));
        assertEquals("pages/index?a=1", result.getString("path"));
        // rawData is the UTF-8 bytes of the text read, in Base64 without line breaks.
        assertEquals(android.util.Base64.encodeToString(code.getBytes("UTF-8"), android.util.Base64.NO_WRAP), result.getString("rawData"));

        // the scope is kept: a second scan asks no more; another applet's code and plain text have no path
        Answer other = new Answer(activity);
        api.invoke("scanCode", new JSONObject(), other);
        assertEquals(32, other.requestCode);
        // The same opened intent is reused and the scanner is rebuilt for each code; a link with
        // appId app2 gives no path when scanned from app1.
        api.onActivityResult(32, Activity.RESULT_OK, scan(opened, "https://applet.example/open?appId=app2&path=p").getResultIntent(), other);
        assertFalse(other.success.has("path"));
        Answer text = new Answer(activity);
        api.onActivityResult(32, Activity.RESULT_OK, scan(opened, "hi").getResultIntent(), text);
        // "hi" in Base64 is "aGk=", so rawData is filled for plain text as well.
        assertEquals("aGk=", text.success.getString("rawData"));
        assertFalse(text.success.has("path"));

        Answer cancelled = new Answer(activity);
        // A cancelled scan comes back with no intent, and the answer is marked cancelled rather
        // than failed.
        api.onActivityResult(32, Activity.RESULT_CANCELED, null, cancelled);
        assertTrue(cancelled.cancelled);
    }

    @Test
    public void aRefusedScopeOrPermissionFailsWithoutTheScanner() throws Exception {
        // Camera permission is not granted here, so once the scope is allowed the system
        // permission request comes next.
        FinAppHomeActivity activity = openApplet("app1", null);
        ScanCodeApi api = new ScanCodeApi(activity, new AppHost(new AppConfig("app1")));

        Answer refused = new Answer(activity);
        api.invoke("scanCode", new JSONObject(), refused);
        // Refusing the scope fails at once with "auth deny", and no camera permission is
        // requested.
        answerScopeDialog(false);
        assertEquals("scanCode:fail auth deny", refused.errMsg());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Answer again = new Answer(activity);
        // The refused dialog is kept so the test can show that the second invoke raises no new
        // one: the refusal is stored and answered without asking again.
        Dialog asked = ShadowAlertDialog.getLatestDialog();
        api.invoke("scanCode", new JSONObject(), again);
        assertSame(asked, ShadowAlertDialog.getLatestDialog());
        assertEquals("scanCode:fail auth deny", again.errMsg());

        // A second applet has its own scope, so app2 is asked afresh.
        FinAppHomeActivity app2 = openApplet("app2", null);
        ScanCodeApi api2 = new ScanCodeApi(app2, new AppHost(new AppConfig("app2")));
        Answer denied = new Answer(app2);
        api2.invoke("scanCode", new JSONObject(), denied);
        answerScopeDialog(true);
        ShadowActivity.PermissionsRequest request = shadowOf(app2).getLastRequestedPermission();
        // The denial of the system request is passed back through the activity to the API.
        app2.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("scanCode:fail unauthorized, permission denied: android.permission.CAMERA", denied.errMsg());
        assertNull(denied.started);
        // The denial is written into app2's scope store as disallowed.
        assertTrue(new AppletScopeManager(app2, "app2").getScope(Manifest.permission.CAMERA).isDisallow());
    }
}
