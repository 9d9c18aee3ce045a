/*
 * Exercises the startScan call. The plugin asks for the camera when it is not held, starts the
 * ZXing CaptureActivity for a result and answers with the decoded text, with error 222 when the
 * camera is refused or 223 when the scanner closes without a result. openedScanner finds the
 * scanner start and builds it, keeping its intent in scanRequest so that returnToApp can hand the
 * scanner's result back against that same request. frameHolding draws a real QR code into a
 * preview frame, so the scanner's own decoder runs on it.
 */
package com.example.qr_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.evvilor.flutter_ahj_app.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import testutil.StartedApp;

/** startScan on com.anpingyun.myapp.qr_code: camera permission, the scanner, its answer or errors 222/223. */
@SuppressWarnings("deprecation")
public class QrCodePluginTest extends StartedApp {
    private static final String CHANNEL = "com.anpingyun.myapp.qr_code";
    /**
     * Set by openedScanner and read by returnToApp, so a test must open the scanner before
     * returning to the app.
     */
    private Intent scanRequest;

    @Test
    public void withTheCameraAllowedAFrameHoldingAQrCodeAnswersItsText() throws Exception {
        startApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Reply reply = call(CHANNEL, "startScan", null);

        CaptureActivity scanner = openedScanner();
        Camera camera = scanner.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A zero-filled frame of NV21 size (width × height luma bytes, plus half that again for
        // chroma) holds no code; a 640 × 480 preview gives 307200 + 153600 = 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse("a frame with no code keeps the scanner open", scanner.isFinishing());

        // Non-ASCII text checks that the characters survive the round trip, which is why
        // frameHolding encodes with the UTF-8 hint.
        String text = "巡检点 A-17 https://example.com/p?id=42";
        shadowOf(camera).invokePreviewCallback(frameHolding(text, size));
        assertTrue(scanner.isFinishing());
        // The reply stays pending until the scanner's result is delivered back to the app.
        assertFalse(reply.answered);
        returnToApp(scanner);
        assertEquals(text, reply.value);
    }

    @Test
    public void cameraPermissionRefusedAnswers222AndOpensNoScanner() {
        Reply reply = call(CHANNEL, "startScan", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without a granted camera, the plugin requests only CAMERA before it starts anything.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("222", reply.errorCode);
        assertNull(scannerStart());
    }

    @Test
    public void askingWithoutThePermissionScansOnceGrantedAndAScanLeftWithoutAResultAnswers223() {
        Reply reply = call(CHANNEL, "startScan", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // scannerStart drains the queue, so later calls see only the starts made after this point.
        assertNull("nothing opens before the answer", scannerStart());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        CaptureActivity scanner = openedScanner();
        assertFalse(reply.answered);

        // Back closes the scanner without setting a result, which the plugin answers with 223.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        returnToApp(scanner);
        assertEquals("223", reply.errorCode);
    }

    @Test
    public void scanActivityButtonReturnsItsResultAndCloses() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        View button = scan.findViewById(R.id.btn_scan_result);
        assertTrue(button.performClick());

        // The click sets RESULT_OK with a scanResult extra and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("Hello,Alice!I'm Cathy.", shadowOf(scan).getResultIntent().getStringExtra("scanResult"));
        assertTrue(scan.isFinishing());
    }

    /** The scanner start that the app asked the system for since the last look (permission requests aside), or null. */
    private Intent scannerStart() {
        ShadowActivity.IntentForResult started;
        // Each call removes one entry; entries that are not the scanner, such as permission
        // requests, are skipped and dropped.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // An intent with no component cannot be the scanner and is skipped.
            if (started.intent.getComponent() != null
                    && CaptureActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started.intent;
            }
        }
        return null;
    }

    /** The scanner that the plugin started for a result, brought up as the system would. */
    private CaptureActivity openedScanner() {
        scanRequest = scannerStart();
        // setup runs the scanner through create, start and resume, as the system would after the
        // start.
        return Robolectric.buildActivity(CaptureActivity.class, scanRequest).setup().get();
    }

    /** The system hands the finished scanner's result back to the activity that asked for it. */
    private void returnToApp(CaptureActivity scanner) {
        // Passing the intent the app started makes the result reach the request the plugin is
        // waiting on.
        shadowOf(activity).receiveResult(scanRequest, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** A camera preview frame (NV21) showing a QR code of text on a white background. */
    private static byte[] frameHolding(String text, Camera.Size size) throws Exception {
        // The code covers three quarters of the shorter side, leaving a margin around it; at 640 ×
        // 480 that is 360 pixels, placed at left 140 and top 60.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 in the chroma half means no colour, so only the luma plane written below
        // carries the image.
        Arrays.fill(frame, (byte) 128);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && code.get(x - left, y - top);
                // Only the first width × height bytes, the luma plane, are written: 16 for a dark
                // module and 235 elsewhere, the video-range levels for black and white.
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return frame;
    }
}
