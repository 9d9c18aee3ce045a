/*
 * Links Flutter permission checks to AndPermission. onMethodCall keeps the pending Result in
 * mResult, maps the requested names through PermissionUtils and starts a request with this object
 * as both callback and rationale listener. onSucceed and onFailed later answer that stored Result:
 * "1" for granted, "2" for a permanent denial and "0" otherwise. "openSetting" opens the app's
 * settings page. When the host passes that page's activity result here, the last list is checked
 * again and answered through the same stored Result. Each new call overwrites mResult, so a check
 * still pending then answers the newer call's Result.
 */
package com.evvilor.permission;

import android.app.Activity;
import android.content.Intent;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

/**
 * 功能描述：获取权限
 */
public class FlutterPermissionPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, PermissionListener, RationaleListener {
    /**
     * 通道名称
     */
    public static final String CHANNEL = "com.evvilor.flutter_ahj_app/checkPermission";

    private Activity activity;

    public FlutterPermissionPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * 注册插件
     */
    public static FlutterPermissionPlugin registerWith(FlutterEngine flutterEngine, Activity activity) {
        channe = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        FlutterPermissionPlugin flutterPermissionPlugin = new FlutterPermissionPlugin(activity);
        channe.setMethodCallHandler(flutterPermissionPlugin);
        return flutterPermissionPlugin;

    }

    static MethodChannel channe;
    private MethodChannel.Result mResult;


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Kept because the AndPermission callbacks arrive later, after this method has returned,
        // and must still answer this call.
        mResult = result;
        //检查权限
        if (call.method.equals("checkPermission")) {
            //获取权限列表
            List<String> permissionList = call.argument("permission");
            //获取到对应权限name
            permission = PermissionUtils.getPermissions(permissionList);
            // With nothing to request, the call is answered "1" at once, the same value a grant
            // gives.
            if (permission.length == 0) {
                //参数错误无框框,不需要请求权限,直接返回
                result.success("1");
            } else {
                checkPermission(permission);
            }
        } else if (call.method.equals("openSetting")) {
            // No result is sent here. This call's Result is answered only by the recheck in
            // onActivityResult, if that runs.
            openAppSettings();
        } else {
            result.notImplemented();
        }
    }

    /**
     * app详情页授权
     */
    private void openAppSettings() {
        PermissionUtils.jumpPermissionPage(activity);
    }

    /**
     * Empty until a check asks for some, so a return from the settings page with no earlier check
     * answers "1", as an empty list does.
     */
    private String[] permission = new String[0];

    /**
     * 有权限直接返回成功 否则请求权限
     *
     * @param permission 权限列表
     */
    public void checkPermission(String... permission) {
        // Saved so that a return from the settings page can repeat the same check.
        this.permission = permission;
        AndPermission.with(activity)
                .permission(permission)
                .callback(this)
                .rationale(this)
                .start();
    }

    @Override
    public void onSucceed(int requestCode, List<String> grantedPermissions) {
        mResult.success("1");
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        // Denials the system will no longer prompt for are answered "2"; ordinary denials, which
        // can be asked again, are answered "0".
        if (AndPermission.hasAlwaysDeniedPermission(activity, deniedPermissions)) {
            mResult.success("2");
        } else {
            mResult.success("0");
        }
    }


    /**
     * Rationale支持，给用户申请权限的机会。<br/>
     */
    @Override
    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
        // Resuming at once goes on with the request without showing the user any explanation
        // first.
        rationale.resume();
    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings page's request code checks the last requested list again. Returning false
        // leaves the result to other listeners.
        if (requestCode == PermissionUtils.REQUEST_CODE_SETTING) {
            checkPermission(permission);
        }
        return false;
    }
}
