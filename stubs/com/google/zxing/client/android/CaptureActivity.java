// Stand-in for zxing's Android scanner screen com.google.zxing.client.android.CaptureActivity (zxing's
// "android" app module, which no registry serves; zxing core is served and used for real here).
// A small working scanner: it shows the camera's preview and decodes each preview frame (NV21, as
// the camera hands it) with zxing core until one holds a code, then returns RESULT_OK with the
// code's text under "scanResult". Back returns RESULT_CANCELED. The camera is a device: on a phone
// its frames come from the sensor, under Robolectric from the test.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    /** The extra that QrCodePlugin reads. */
    public static final String SCAN_RESULT = "scanResult";

    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private Camera camera;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        if (camera != null || done) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                Log.w(TAG, "no back-facing camera");
                return;
            }
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "camera could not be opened", e);
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The camera in use while the screen is shown, or null. */
    public Camera getCamera() {
        return camera;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (data.length < size.width * size.height) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            handleDecode(result);
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }

    private void handleDecode(Result result) {
        done = true;
        closeCamera();
        Intent data = new Intent();
        data.putExtra(SCAN_RESULT, result.getText());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
