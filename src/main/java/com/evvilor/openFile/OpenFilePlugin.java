/*
 * Opens a local file in another app on the device when Flutter code asks. registerWith creates the
 * static channel on the engine's Dart executor and sets a plugin instance bound to one Activity as
 * its handler. onMethodCall answers only "open_file": it gets the MIME type from OFUtils, turns
 * the path into a content URI through FileProvider and starts an ACTION_VIEW intent. Any other
 * method gets notImplemented.
 */
package com.evvilor.openFile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * 功能描述：打开文件
 */
public class OpenFilePlugin implements MethodChannel.MethodCallHandler {
    /**
     * 通道名称
     */
    public static final String CHANNEL = "com.evvilor/OpenFilePlugin";

    private Activity activity;

    public OpenFilePlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * 注册插件
     */
    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        // Each call replaces the static channel, so the field refers to the channel of the last
        // registered engine.
        channe = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        OpenFilePlugin openFilePlugin = new OpenFilePlugin(activity);
        channe.setMethodCallHandler(openFilePlugin);

    }

    static MethodChannel channe;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method.equals("open_file")) {
                String pathFile = call.argument("path");
                // 根据文件路径获取MIME类型
                File file = new File(pathFile);
                String mimeType = OFUtils.newInstance().getMIMEType(file);
                // The authority is the package name plus ".fileProvider". It must match a declared
                // FileProvider, or getUriForFile throws and the catch answers with an error.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
                //调用手机里系统程序打开文件
                Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the receiving app open the content URI; without it the
                // viewer would be refused access to the file.
                mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mediaIntent.setDataAndType(uri, mimeType);
                activity.startActivity(mediaIntent);
                // Success means the intent was started, not that the file was shown. If no app
                // handles the type, startActivity throws and the catch answers instead.
                result.success(null);
            } else {
                result.notImplemented();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a missing "path" argument, is answered with error "231".
            result.error("231", "打开文件失败", null);
        }
    }
}
