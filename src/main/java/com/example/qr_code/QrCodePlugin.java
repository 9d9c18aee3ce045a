/*
 * Connects a Flutter method channel to a native barcode scanning screen, so that a "startScan"
 * call is answered only after the camera permission is settled and the scanner returns.
 * onMethodCall stores the channel Result in a field. It then either opens CaptureActivity at once
 * or asks for the camera permission. The permission callback opens the scanner on grant, or fails
 * the stored Result on refusal. The scan outcome arrives in onActivityResult, which completes that
 * same stored Result with the "scanResult" extra or with an error. The activity and binding are
 * set in onAttachedToActivity and cleared in onDetachedFromActivity, so any call that touches the
 * activity needs the plugin to be attached to one.
 */
package com.example.qr_code;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.zxing.client.android.CaptureActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class QrCodePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Request code passed to startActivityForResult in toScan; onActivityResult ignores results
     * that carry any other code.
     */
    private final int REQUEST_CODE = 0x4D0;
    private MethodChannel channel;
    private Activity activity;
    private ActivityPluginBinding binding;
    /**
     * Pending reply of the latest channel call; each new call replaces it, and the permission and
     * activity callbacks answer whichever one is stored at that moment.
     */
    private MethodChannel.Result result;
    /**
     * Set once the permission is seen as granted, so later scans skip the runtime check; reset to
     * false when a request is refused.
     */
    private boolean permissionGranted = false;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // 初始化MethodChannel
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.anpingyun.myapp.qr_code");
        // 设置MethodCallHandler
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // 保存的result
        this.result = result;
        // 调用对应method需要执行的代码
        if (call.method.equals("startScan")) {
            // When the permission is already held, the scanner opens immediately; otherwise the
            // reply stays pending until onRequestPermissionsResult.
            if (!hasCameraPermission()) {
                // 检查权限并请求权限
                checkAndRequestPermission();
            }else {
                toScan();
            }
        } else {
            // Any other method name is reported to the Dart side as not implemented.
            result.notImplemented();
        }
    }

    private boolean hasCameraPermission() {
        return permissionGranted || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 6.0 以上检查动态权限
     */
    private void checkAndRequestPermission() {
        // If the permission turns out to be held here, the else branch caches that and opens the
        // scanner without showing a dialog.
        int checkPermission = activity.checkSelfPermission(Manifest.permission.CAMERA);
        //判断是否已有此权限
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            //没有权限，弹窗请求
            activity.requestPermissions(
                    new String[]{
                            Manifest.permission.CAMERA},
                    51346);
        } else {
            //已有权限,跳转到扫码界面
            permissionGranted = true;
            toScan();
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code must match the one passed to requestPermissions above; other codes fall through
        // to return false, leaving them to other listeners.
        if (requestCode == 51346) {//相机权限回调
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // takes the refusal branch.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                toScan();
                // Returning true marks the permission result as handled by this plugin.
                return true;
            } else {
                permissionGranted = false;
                result.error("222", "未设置照相机权限", "");
            }
        }
        return false;
    }

    /** 跳转扫码 */
    private void toScan() {
        // CaptureActivity comes from the ZXing Android library; its result returns through
        // onActivityResult under REQUEST_CODE.
        Intent intent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // 取消设置MethodCallHandler
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // 获取附着的activity
        activity = binding.getActivity();
        // Kept so that onDetachedFromActivity can remove the same listeners it added.
        this.binding = binding;
        // 添加ActivityResult的监听
        binding.addActivityResultListener(this);
        // 添加权限结果的监听
        binding.addRequestPermissionsResultListener(this);
    }

    /**
     * Detach and reattach for configuration changes do nothing, so activity and binding keep the
     * values from the first attach.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
        binding.removeActivityResultListener(this);
        binding.removeRequestPermissionsResultListener(this);
        binding = null;
        activity = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK) {
                // The text is read from the "scanResult" extra, the same key ScanActivity in this
                // package sets.
                result.success(data.getStringExtra("scanResult"));
            }else {
                // Any result code other than RESULT_OK, such as the user backing out, is reported
                // as error "223".
                result.error("223", "未扫描到数据", "");
            }
        }
        // Returns false even for its own request code, so the result is not marked as consumed.
        return false;
    }
}
