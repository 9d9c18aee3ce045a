/*
 * Receives Flutter method-channel calls on a fixed channel and dispatches each by method name to
 * photo capture, image picking, video selection or watermarking. Capture and pick start TActivity
 * for a result and rely on the static result field, which every incoming call overwrites, so
 * TActivity replies to the latest caller once the user finishes. The video request hands the reply
 * object to SelectMedia, while watermark requests reply at once or from a WaterUtils callback.
 * registerWith must run to attach a handler, and the constructor also stores each new instance in
 * the static imgPlugin field.
 */
package io.imgselector;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import selectVideo.SelectMedia;
import selectVideo.SelectMediaType;

import utils.BitmapUtils;
import utils.WaterUtils;

public class FlutterNativeImgPlugin implements MethodChannel.MethodCallHandler {
    private final Activity activity;
    public static FlutterNativeImgPlugin imgPlugin;
    public static String CHANNEL = "com.ehs2.photo_select";
    public static MethodChannel.Result result;

    private FlutterNativeImgPlugin(Activity activity) {
        this.activity = activity;
        imgPlugin = this;
    }

    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        channel.setMethodCallHandler(new FlutterNativeImgPlugin(activity));
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Kept statically because TActivity sends its selection back through this field after the
        // activity finishes, not through this call.
        FlutterNativeImgPlugin.result = result;
        if (call.method.equals("takePhoto")) {
            Log.e("111111111111", "222222" + this);
            // count arrives as a string argument and is parsed to an int extra.
            int count = Integer.parseInt(call.argument("count"));
            String adress = call.argument("adress");
            String realName = call.argument("realName");
            Intent intent = new Intent(activity, TActivity.class);
            intent.putExtra("count", count);
            // Type "0" makes TActivity call takePhoto; any other value, such as "1" below, makes
            // it pick photos instead.
            intent.putExtra("type", "0");
            intent.putExtra("adress", adress);
            intent.putExtra("realName", realName);
            // Capture and pick share this request code and both answer through the static result
            // rather than an activity-result handler here.
            activity.startActivityForResult(intent, 12030);
        } else if (call.method.equals("selectPic")) {
            Log.e("111111111111", "33333333" + this);
            int count = Integer.parseInt(call.argument("count"));
            String adress = call.argument("adress");
            Intent intent = new Intent(activity, TActivity.class);
            intent.putExtra("type", "1");
            intent.putExtra("count", count);
            intent.putExtra("adress", adress);
            activity.startActivityForResult(intent, 12030);
        } else if (call.method.equals("selectVideo")) {
        } else if (call.method.equals("fetchOneVideoAndCover")) {
            // 支持最大尺寸 size（M） 和最大时长 duration（分钟），为空则 默认100M 和 5分钟
            String size = call.argument("size");
            String duration = call.argument("duration");
            int maxSize;
            int maxDuration;
            try {
                // The megabyte value is scaled by 1024, so "20" gives 20480; a missing size gives
                // 102400, and a non-numeric one falls into the catch with the same default.
                maxSize = (size != null) ? Integer.parseInt(size) * 1024 : 100 * 1024;
            } catch (Exception e) {
                maxSize = 100 * 1024;
            }
            try {
                // Minutes become seconds: "3" gives 180, while a missing or unparseable value
                // gives 300.
                maxDuration = (duration != null) ? Integer.parseInt(duration) * 60 : 5 * 60;
            } catch (Exception e) {
                maxDuration = 5 * 60;
            }
            // SelectMedia receives the reply object directly with a count of 1, so answering
            // Flutter is left to it.
            new SelectMedia(result, activity, SelectMediaType.getMediaType(SelectMediaType.TYPE_VIDEO), 1, maxDuration, maxSize);
        } else if (call.method.equals("addWatermark")) {
            Log.e("111111111111", "adddd");
            String adress = call.argument("adress");
            String orgPath = call.argument("filePath");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The stamp combines the current time as yyyy-MM-dd HH:mm:ss with the address, and the
            // original path is passed along with them.
            WaterUtils.addWatermarkBitmap(BitmapUtils.getBitmapByFile(new File(orgPath)), sdf.format(new Date()), adress, orgPath, "");
            // Replies with the same input path, right after the watermark call returns.
            result.success(orgPath);
        } else if (call.method.equals("handleWaterMark")) {
            String filePath = call.argument("path");
            String outPath = call.argument("outPath");
            String text = call.argument("text");
            if (outPath == null || outPath.isEmpty()) {
                // 未指定 outPath，使用应用缓存目录
                File dir = activity.getCacheDir();
                // The millisecond timestamp keeps successive outputs in the cache directory apart,
                // e.g. watermark_<millis>.jpg.
                String fileName = "watermark_" + System.currentTimeMillis() + ".jpg";
                outPath = new File(dir, fileName).getAbsolutePath();
            }
            WaterUtils.addWatermarkAsync(activity, filePath, text, outPath, new WaterUtils.Callback() {
                @Override
                public void onComplete(String resultPath) {
                    // Replies only when WaterUtils invokes the callback, using the path it reports
                    // rather than outPath.
                    result.success(resultPath);
                }
            });
        } else if (call.method.equals("handleSingInOutWaterMark")) {
            // saveToAlbum 为空时默认 true
            String filePath = call.argument("path");
            String outPath = call.argument("outPath");
            String text = call.argument("text");
            Boolean saveToAlbum = call.argument("saveToAlbum");
            // A null flag counts as true, so only an explicit false keeps the image out of the
            // album.
            boolean toAlbum = saveToAlbum == null || saveToAlbum;
            if (outPath == null || outPath.isEmpty()) {
                // 未指定 outPath，使用应用缓存目录
                File dir = activity.getCacheDir();
                String fileName = "watermark_" + System.currentTimeMillis() + ".jpg";
                outPath = new File(dir, fileName).getAbsolutePath();
            }
            WaterUtils.addSingInOutWatermarkAsync(activity, filePath, text, outPath, toAlbum, new WaterUtils.Callback() {
                @Override
                public void onComplete(String resultPath) {
                    result.success(resultPath);
                }
            });
        } else {
            // Any unrecognised method name is reported back as not implemented.
            result.notImplemented();
        }
    }

}
