/*
 * Draws text lines plus a timestamp over a copy of a picture, writes the result as JPEG, and can
 * copy that file into the shared picture collection. addSingInOutTextWatermark decodes, draws and
 * writes, then hands the written path to saveToGallery, which streams the file's bytes into a new
 * MediaStore entry. Failures surface as IOException; an empty list is the only exit that writes
 * nothing without an error.
 */
package utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 签到/签退水印：text（JSON 数组）的每一行和当前时间自底向上画在图片左下，
 * 存到 outputPath，需要时再存一份到相册（Pictures/Watermark）
 */
public class SignInOutWatermarkUtils {

    public static void addSingInOutTextWatermark(Context context, String inputPath, String text, String outputPath, boolean saveToGallery) throws IOException {
        // Parsing comes first, so an empty list returns before the picture is even decoded.
        List<String> textList = WaterUtils.parseJsonArrayComplete(text);
        // 空数组：不画也不写文件
        if (textList.isEmpty()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile answers null for a missing or unreadable file, and that null is turned into
        // an IOException just below.
        Bitmap originalBitmap = BitmapFactory.decodeFile(inputPath, options);
        if (originalBitmap == null) {
            throw new IOException("Not a picture: " + inputPath);
        }
        // The timestamp goes last, so after the reverse below it is drawn first, at the bottom.
        // The list the parser returns must accept additions.
        textList.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));

        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // Drawing happens on a fresh mutable bitmap, because a decoded bitmap need not be mutable.
        Bitmap editableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(editableBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        // The original is recycled as soon as it has been copied, which frees its pixels before
        // the text work starts.
        originalBitmap.recycle();

        int marginLeft = 150;
        int marginRight = 150;
        int bottomMargin = 200;
        int lineSpacing = 30;
        // Text wraps inside the width left after both 150 px margins, so a 1000 px picture gives
        // 700 px. Math.max keeps the width positive for pictures narrower than 301 px.
        int maxTextWidth = Math.max(1, width - marginLeft - marginRight);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        // The text size scales with the picture: 1000 px wide gives 40 px text, using integer
        // division.
        textPaint.setTextSize(width / 25);

        // 自底向上画，第一行在最上面，时间在最下面
        int currentY = height - bottomMargin;
        Collections.reverse(textList);
        for (String line : textList) {
            // Empty or null lines are skipped and take up no vertical space.
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            StaticLayout staticLayout = StaticLayout.Builder.obtain(line, 0, line.length(), textPaint, maxTextWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0, 1.0f)
                    .setIncludePad(false)
                    .build();
            int textHeight = staticLayout.getHeight();
            // A block that would cross the top edge ends the loop. Lines are drawn from the bottom
            // up, so on a short picture the earliest text lines are the ones dropped.
            if (currentY - textHeight - 10 < 0) {
                break;
            }
            canvas.save();
            // Each block's bottom sits 10 px above currentY. With height 2000 and a 48 px block,
            // currentY starts at 1800, the block is drawn from y 1742, and currentY then drops by
            // 48+10+30 to 1712.
            canvas.translate(marginLeft, currentY - textHeight - 10);
            staticLayout.draw(canvas);
            canvas.restore();
            currentY -= (textHeight + 10 + lineSpacing);
        }

        // The JPEG is written at quality 85 and overwrites outputPath. The finally block recycles
        // the drawn bitmap even when writing throws.
        try (FileOutputStream fos = new FileOutputStream(outputPath)) {
            editableBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
        } finally {
            editableBitmap.recycle();
        }
        // The gallery copy reads back the file just written, so it holds the same bytes.
        if (saveToGallery) {
            saveToGallery(context, outputPath);
        }
    }

    /**
     * 把已写好的 jpg 原样拷进相册；失败时删掉插入的空记录并抛出
     */
    private static void saveToGallery(Context context, String path) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The gallery entry takes the output file's name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from Q on, so below Q the Pictures/Watermark folder is not
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Watermark");
        }
        // A null uri means nothing was inserted, so there is nothing to delete before throwing.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Insert MediaStore failed");
        }
        // Both streams are closed before the catch runs. A null output stream is turned into an
        // IOException inside the try so that it reaches the same cleanup.
        try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("Open stream failed");
            }
            // The file is copied in 8 KB chunks until read answers -1 at end of file.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Removing the inserted entry leaves no empty or half-written picture behind, and the
            // original error is then rethrown.
            resolver.delete(uri, null, null);
            throw e;
        }
    }
}
