/*
 * Adds white text watermarks to images. Each path draws the source onto a new ARGB_8888 bitmap and
 * wraps each text entry with StaticLayout. Entries are stacked from near the bottom edge upward,
 * then the result is saved. The two async entry points queue work on one shared background thread
 * and post the callback to the main thread. addTextWatermark takes its lines as a JSON array and
 * appends a timestamp. It writes a JPEG whose quality depends on the source file size, then hands
 * the output to a second, per-call executor that copies it into MediaStore, so the callback can
 * run before that copy finishes.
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
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class WaterUtils {
    /**
     * One thread shared by both async methods, so their jobs run one at a time in submission order
     * and a slow decode delays every later job.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the path that was requested, not a success flag; callers must check the file
     * themselves.
     */
    public interface Callback {
        void onComplete(String outputPath);
    }

    /**
     * The text must be a JSON array string of lines. The method returns at once and the work runs
     * on the shared executor.
     */
    public static void addWatermarkAsync(
            final Context context,
            final String srcPath,
            final String watermarkText,
            final String outputPath,
            final Callback callback
    ) {
        executor.execute(() -> {
            try {
                // Invalid JSON makes this throw a RuntimeException. The finally below still posts
                // the callback before the exception leaves the task.
                addTextWatermark(context, srcPath, watermarkText, outputPath);
            } finally {
                // The callback is posted to the main thread and always gets outputPath, even when
                // the job returned early or threw without writing that file.
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onComplete(outputPath);
                    }
                });
            }
        });
    }

    public static void addSingInOutWatermarkAsync(
            final Context context,
            final String srcPath,
            final String text,
            final String outputPath,
            final boolean saveToGallery,
            final Callback callback
    ) {
        executor.execute(() -> {
            try {
                // IOExceptions are printed and swallowed inside this wrapper, so they never reach
                // the finally as a failure.
                addSingInOutTextWatermark(context, srcPath, text, outputPath, saveToGallery);
            } finally {
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onComplete(outputPath);
                    }
                });
            }
        });
    }

    /**
     * The caller's srcBitmap is recycled here, so the caller must not use it after this call. Null
     * or empty texts are skipped; the rest read top to bottom as remark, note, location.
     */
    public static boolean addWatermarkBitmap(Bitmap srcBitmap, String location, String note, String savePath, String remark) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();

        Bitmap watermarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(watermarkBitmap);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // 1. 绘制原图
        canvas.drawBitmap(srcBitmap, 0, 0, paint);

        // 2. 设置水印参数
        int textSize = width / 30; // 文字大小可自行调整
        // Text starts at x=20, so a 20px inset plus this width reaches the right edge exactly; for
        // width 1080 that is 1060px wrap width and 36px text.
        int maxTextWidth = width - 20; // 每行文字最大宽度
        int bottomMargin = 50; // 底部预留空间
        // currentY is the bottom edge available for the next block. For height 1920 it starts at
        // 1870, and an 84px block is drawn with its top at 1776.
        int currentY = height - bottomMargin; // 开始绘制的Y坐标（从底部向上）

        // 3. 创建文字画笔
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE); // 文字颜色为白色
        textPaint.setStyle(Paint.Style.FILL);

        // 4. 准备水印文字列表（倒序以便从底部向上绘制）
        List<String> watermarkTexts = new ArrayList<>();

        // 添加所有可用的文字
        if (!TextUtils.isEmpty(remark)) {
            watermarkTexts.add(remark);
        }
        if (!TextUtils.isEmpty(note)) {
            watermarkTexts.add(note);
        }
        if (!TextUtils.isEmpty(location)) {
            watermarkTexts.add(location);
        }

        // After reversing, location comes first and is drawn lowest, so the original add order
        // ends up reading top to bottom.
        Collections.reverse(watermarkTexts);

        // 5. 绘制文字（从底部向上）
        for (String text : watermarkTexts) {
            if (TextUtils.isEmpty(text)) {
                continue;
            }

            // 使用 StaticLayout 绘制多行文本
            StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, maxTextWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0, 1.0f)
                    .setIncludePad(false)
                    .build();

            int textHeight = staticLayout.getHeight();

            // 确保不会超出顶部
            if (currentY - textHeight - 10 < 0) {
                // 空间不足，跳过这行
                Log.w("Watermark", "No enough space for text: " + text);
                // Skipping does not move currentY, so a shorter later entry can still fit above a
                // block that was too tall.
                continue;
            }

            // 绘制文字
            canvas.save();
            canvas.translate(20, currentY - textHeight - 10);
            staticLayout.draw(canvas);
            canvas.restore();

            // 更新Y坐标到下一行（向上移动）
            currentY -= (textHeight + 10 + 30); // 30像素行间距
        }

        canvas.save();
        canvas.restore();


        // Only the source is recycled; watermarkBitmap is handed to the save call as is.
        srcBitmap.recycle();


        return BitmapUtils.saveBitmap(watermarkBitmap, savePath);
    }

    public static void addSingInOutTextWatermark(Context context, String inputPath, String text, String outputPath, boolean saveToGallery) {
        try {
            SignInOutWatermarkUtils.addSingInOutTextWatermark(context, inputPath, text, outputPath, saveToGallery);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without writing anything, and without a gallery copy, when the list is empty or the
     * input cannot be decoded. Invalid JSON throws from the parse below instead.
     */
    public static void addTextWatermark(Context context, String inputPath, String text, String outputPath) {
        //0.参数预处理
        List<String> textList = parseJsonArrayComplete(text);
        // The parser returns an empty list for null or empty input rather than null.
        if (textList == null || textList.isEmpty()) {
            return;
        }


        //1.初始化Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 确保支持透明效果
        Bitmap originalBitmap = BitmapFactory.decodeFile(inputPath, options);
        if (originalBitmap == null) {
            return;
        }

        //2.准备水印文本列表
        textList.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // 3. 创建Canvas
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        Bitmap editableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(editableBitmap);

        // 4. 绘制原始图片
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);

        // 5. 设置文字参数
        int marginLeft = 150; // 左侧边距
        int marginRight = 150; // 右侧边距
        int bottomMargin = 200; // 底部边距
        int lineSpacing = 30; // 行间距
        // With 150px on each side, a 1080px image wraps at 780px; images 300px wide or narrower
        // give a wrap width of zero or less.
        int maxTextWidth = width - marginLeft - marginRight; // 文字最大宽度
        
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        // Integer division, for example 1080 / 25 = 43px.
        textPaint.setTextSize(width / 25);

        // 6. 从底部向上绘制文字
        int currentY = height - bottomMargin; // 起始Y坐标
        
        // 反转文字列表，从最后一条开始自底向上绘制，使第一条在最上面
        Collections.reverse(textList);

        for (String line : textList) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }

            // 使用StaticLayout来测量多行文本高度
            StaticLayout staticLayout = StaticLayout.Builder.obtain(line, 0, line.length(), textPaint, maxTextWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0, 1.0f)
                    .setIncludePad(false)
                    .build();
            
            // Unlike addWatermarkBitmap, a block that does not fit ends the loop, so every line
            // listed above it is dropped too.
            int textHeight = staticLayout.getHeight();
            
            // 检查是否会超出图片顶部
            if (currentY - textHeight - 10 < 0) {
                // 空间不足，停止绘制
                break;
            }

            // 绘制文字
            canvas.save();
            canvas.translate(marginLeft, currentY - textHeight - 10); // 从左边开始，Y坐标向上移动
            staticLayout.draw(canvas);
            canvas.restore();

            // 更新Y坐标到下一行（向上移动）
            currentY -= (textHeight + 10 + lineSpacing);
        }

        // 7. 保存图片
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputPath);
            // Quality depends on the size of the source file, not on the size of the bitmap being
            // written.
            int quality = getJpegQualityByFileSize(inputPath);
            // Write errors are printed and swallowed, so the caller cannot tell whether outputPath
            // was written.
            editableBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // 忽略关闭异常
                }
            }

            // 清理Bitmap
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
            if (editableBitmap != null && !editableBitmap.isRecycled()) {
                editableBitmap.recycle();
            }
            String displayName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // Runs in the finally, even after a failed write; it decodes outputPath again and
            // quietly does nothing if that file cannot be decoded.
            saveBitmapToGalleryAsync(context, outputPath, displayName);
        }
    }

    /**
     * Decodes on the calling thread and writes on a new executor created for each call, shut
     * down once its one write is queued so that its thread ends after it.
     */
    private static void saveBitmapToGalleryAsync(final Context context, final String path, String displayName) {

        // 在调用线程解码Bitmap，后台线程写入相册
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 确保支持透明效果
        // The whole output file is decoded into memory on the calling thread, here the shared
        // background thread.
        Bitmap bm = BitmapFactory.decodeFile(path, options);

        if (bm == null) {
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            OutputStream outputStream = null;
            Uri uri = null;

            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                // RELATIVE_PATH exists only from Android Q on; older versions get the provider's
                // default location under the same display name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/Watermark");
                }

                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (uri == null) {
                    throw new IOException("Insert MediaStore failed");
                }

                outputStream = resolver.openOutputStream(uri);
                if (outputStream == null) {
                    throw new IOException("Open stream failed");
                }

                // Measured on the output file, so quality can differ from the first save, for
                // example a 3MB source gives 40 but an 800KB output gives 70.
                int quality = getJpegQualityByFileSize(path);
                bm.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();

            } catch (Exception e) {
                if (uri != null) {
                    // Removes the row just inserted so a failed write leaves no empty gallery
                    // entry.
                    context.getContentResolver().delete(uri, null, null);
                }
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
                // The decoded copy is released after every attempt, successful or not.
                bm.recycle();
            }
        });
        // shutdown lets the queued write finish and only stops new tasks being accepted.
        executor.shutdown();
    }

    private static int getJpegQualityByFileSize(String inputPath) {
        try {
            File file = new File(inputPath);
            // File.length gives 0 for a missing or unreadable file, which falls through to quality
            // 85.
            long originalFileSize = file.length();

            // The bounds are strict, so a file of exactly 2MB, 2097152 bytes, skips the 40 step
            // and gets 55.
            if (originalFileSize > (10 * 1024 * 1024)) {    // 大于 10MB
                return 18;
            } else if (originalFileSize > (6 * 1024 * 1024)) { // 大于 6MB
                return 25;
            } else if (originalFileSize > (4 * 1024 * 1024)) { // 大于 4MB
                return 32;
            } else if (originalFileSize > (2 * 1024 * 1024)) { // 大于 2MB
                return 40;
            } else if (originalFileSize > (1 * 1024 * 1024)) { // 大于 1MB
                return 55;
            } else if (originalFileSize > (512 * 1024)) {     // 大于 512KB
                return 70;
            }

        } catch (Exception e) {

        }
        // 默认压缩质量为 85
        return 85;
    }

    //region helper
    /**
     * 完整解析JSON数组，不丢失任何数据
     */
    public static List<String> parseJsonArrayComplete(String jsonArrayStr) {
        // Null or empty input returns this empty, mutable list; callers may add to it, as
        // addTextWatermark does.
        List<String> dataList = new ArrayList<>();

        if (jsonArrayStr == null || jsonArrayStr.isEmpty()) {
            return dataList;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonArrayStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                Object item = jsonArray.get(i);

                if (item instanceof String) {
                    dataList.add((String) item);
                } else {
                    // Non-string items keep their JSON text form, for example the number 12
                    // becomes "12" and JSON null becomes "null".
                    dataList.add(item.toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Parse errors are rethrown unchecked with the JSONException as cause, so callers see
            // a failure rather than an empty list.
            throw new RuntimeException("JSON 解析失败: " + e.getMessage(), e);
        }

        return dataList;
    }


    //endregion
}
