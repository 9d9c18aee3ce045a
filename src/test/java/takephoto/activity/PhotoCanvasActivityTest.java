/*
 * Runs PhotoCanvasActivity under Robolectric against the local server: drawnOn writes a white PNG,
 * opens the screen on it, waits for its canvas and drags one stroke across the picture's view. The
 * tests then read the lines the shadow canvas recorded, check that strokes go to a mutable copy
 * rather than the loaded bitmap, and check what submitting does. With the server up, the file
 * lands in server.files and its details reach a fake H5 page; with the server stopped, the screen
 * toasts and finishes without telling the page. The page is closed after each test.
 */
package takephoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;


import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.service.H5Service;
import com.evvilor.flutter_ahj_app.R;
import com.mpaas.framework.adapter.api.MPFramework;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import testutil.WithLocalServer;

public class PhotoCanvasActivityTest extends WithLocalServer {
    private final H5Service h5 = (H5Service) MPFramework.getExternalService(H5Service.class.getName());
    /** What the H5 page on top received: {action, data}. */
    private final List<Object[]> received = new ArrayList<>();
    /**
     * The page's one method returns a handler that stores each (action, data) pair in received and
     * never calls its callback.
     */
    private final H5Page page = () -> (action, data, callBack) -> received.add(new Object[]{action, data});
    /** The bitmap that Glide put into the picture's view. */
    private Bitmap loaded;

    @After
    public void closePage() {
        // Runs after every test, including tests that never opened the page.
        h5.closePage(page);
    }

    /** The screen opened on a white 300 x 400 picture, loaded, with a stroke drawn along y = 20. */
    private PhotoCanvasActivity drawnOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getCacheDir(), "site.png");
        // The screen gets a real decodable file, so loading succeeds and the upload's size can be
        // compared later.
        Bitmap white = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, PhotoCanvasActivity.class).putExtra("path", picture.getPath());
        PhotoCanvasActivity screen = Robolectric.buildActivity(PhotoCanvasActivity.class, intent).setup().get();
        // The picture loads in the background and the canvas appears only once it is there, so
        // strokes sent earlier would draw nothing.
        waitFor(() -> screen.getCanvas() != null);

        View image = screen.findViewById(R.id.iv_cabg);
        loaded = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // Down at (20,20), moves to (70,20) and (120,20), up at (120,20): two moves give two
        // segments, 20→70 and 70→120.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 70, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 120, 20, 0));
        return screen;
    }

    @Test
    public void strokesLandOnThePictureAndSubmitHandsTheUploadToTheH5Page() throws Exception {
        PhotoCanvasActivity screen = drawnOn();
        // the stroke: a chain of red lines on the canvas over the loaded picture
        ShadowLegacyCanvas canvas = Shadow.extract(screen.getCanvas());
        // One line per MOVE; the UP at the last move's point adds none.
        assertEquals(2, canvas.getLinePaintHistoryCount());
        ShadowCanvas.LinePaintHistoryEvent first = canvas.getDrawnLine(0);
        ShadowCanvas.LinePaintHistoryEvent second = canvas.getDrawnLine(1);
        assertEquals("20.0,20.0 70.0,20.0 120.0,20.0", first.startX + "," + first.startY + " " + first.stopX + ","
                + first.stopY + " " + second.stopX + "," + second.stopY);
        // The second segment starts where the first ended, so the lines form one chain.
        assertEquals(70f, second.startX, 0f);
        assertEquals(Color.RED, second.paint.getColor());
        Bitmap drawn = screen.getBaseBitmap();

        // The page opens only after drawing, so received holds just what submit sends.
        h5.openPage(page);
        screen.findViewById(R.id.tw_submit).performClick();
        waitFor(() -> !received.isEmpty());

        assertEquals("drawPicData", received.get(0)[0]);
        JSONObject data = (JSONObject) received.get(0)[1];
        // A name of eight digits, an underscore and six digits, with a .jpg ending.
        assertTrue(data.getString("realFileName").matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals("jpg", data.getString("fileType"));
        assertEquals(LocalServer.MEDIA + data.getString("fileName"), data.getString("fileUrl"));
        // The upload is read back from the server's folder, which checks that it decodes and has
        // the drawn bitmap's size.
        Bitmap uploaded = BitmapFactory.decodeFile(new File(server.files, data.getString("fileName")).getPath());
        assertNotNull(uploaded);
        assertEquals(drawn.getWidth() + "x" + drawn.getHeight(), uploaded.getWidth() + "x" + uploaded.getHeight());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void strokesGoToACopyAndLeaveGlidesBitmapAlone() throws Exception {
        PhotoCanvasActivity screen = drawnOn();
        assertNotSame(loaded, screen.getBaseBitmap());
        assertTrue(screen.getBaseBitmap().isMutable());
    }

    @Test
    public void aStrokeBeforeThePictureIsThereDrawsNothing() {
        // No file exists at this path, so no picture ever loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCanvasActivity.class).putExtra("path", "/none.png");
        PhotoCanvasActivity screen = Robolectric.buildActivity(PhotoCanvasActivity.class, intent).setup().get();
        View image = screen.findViewById(R.id.iv_cabg);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 70, 20, 0));
        // Without a picture there is no canvas, so the touches draw nothing and do not end the
        // screen.
        assertNull(screen.getCanvas());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFailedUploadToastsAndFinishes() throws Exception {
        PhotoCanvasActivity screen = drawnOn();
        h5.openPage(page);
        // Stopping the server before the tap makes the upload fail.
        server.stop();
        screen.findViewById(R.id.tw_submit).performClick();
        waitFor(screen::isFinishing);

        assertEquals("文件选取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
    }
}
