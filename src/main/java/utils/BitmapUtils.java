/*
 * Reads a picture file into a Bitmap, writes a Bitmap to a path in a format picked from its
 * extension, scales by width, and draws a centred 250x200 crop on white. The methods keep no state
 * and do not call one another. Reading, saving and cover drawing answer null or false for input
 * they reject up front.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 功能描述：图片读取、保存与缩放
 */
public class BitmapUtils {

    /** 微信小程序卡片封面：宽高比 5:4，大小以微信对小程序封面 thumbData 的 128KB 上限为准 */
    private static final int WX_MINI_WIDTH = 250;
    private static final int WX_MINI_HEIGHT = 200;

    /**
     * 读取图片文件，不是图片时返回 null
     */
    public static Bitmap getBitmapByFile(File file) {
        // A missing path or a directory answers null before decoding, and decodeFile also answers
        // null for a file that is not an image.
        if (file == null || !file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * 保存图片，.png 存为 PNG，其余存为 JPEG；写成功返回 true
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        // A recycled bitmap cannot be compressed, so it is rejected along with the other unusable
        // input.
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        // Missing parent folders are created first so that the output stream can open.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Only a ".png" ending, in any case, picks PNG; ".jpg", ".webp" or no extension all end up
        // as JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to JPEG; PNG is lossless and ignores it. The stream is closed
            // either way, and false can also come from compress itself.
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 按宽度等比缩放
     */
    public static Bitmap compressByWidth(Bitmap bitmap, int width) {
        // The height keeps the aspect ratio and is at least 1: 1080x1920 scaled to width 540 gives
        // round(1920*540/1080) = 960.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 微信小程序卡片封面：居中裁成 5:4 并缩放到 250x200，白底；做不出来时返回 null
     */
    public static Bitmap drawWXMiniBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        Rect src;
        // Aspect ratios are compared by cross-multiplying in integers: the source is wider than
        // 5:4 when width*200 > height*250.
        if (srcWidth * WX_MINI_HEIGHT > srcHeight * WX_MINI_WIDTH) {
            // For a wider source the full height is kept and both sides are cut evenly. For
            // 1000x500, cropWidth is 500*250/200 = 625 and left is 187, so columns 187 to 812 are
            // kept.
            int cropWidth = srcHeight * WX_MINI_WIDTH / WX_MINI_HEIGHT;
            int left = (srcWidth - cropWidth) / 2;
            src = new Rect(left, 0, left + cropWidth, srcHeight);
        } else {
            // For a taller or exactly 5:4 source the full width is kept and the top and bottom are
            // cut. For 400x800, cropHeight is 320 and top is 240.
            int cropHeight = srcWidth * WX_MINI_HEIGHT / WX_MINI_WIDTH;
            int top = (srcHeight - cropHeight) / 2;
            src = new Rect(0, top, srcWidth, top + cropHeight);
        }
        // RGB_565 has no alpha and uses two bytes a pixel, so the 250x200 thumbnail takes 100000
        // bytes.
        Bitmap thumb = Bitmap.createBitmap(WX_MINI_WIDTH, WX_MINI_HEIGHT, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumb);
        canvas.drawColor(Color.WHITE);
        // The crop rectangle is stretched over the whole thumbnail, which is where the scaling to
        // 250x200 happens.
        canvas.drawBitmap(bitmap, src, new Rect(0, 0, WX_MINI_WIDTH, WX_MINI_HEIGHT), null);
        return thumb;
    }
}
