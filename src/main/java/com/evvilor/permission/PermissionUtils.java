/*
 * Supports the permission flow. getPermissions turns the permission names sent from Dart into
 * Android permission strings to request. jumpPermissionPage opens this app's details page in
 * system settings, started for result with REQUEST_CODE_SETTING so the caller can check again on
 * return.
 */
package com.evvilor.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：权限名称转换、跳转应用设置页
 */
public class PermissionUtils {
    /**
     * 从设置页返回时 FlutterPermissionPlugin.onActivityResult 按此请求码再次检查
     */
    public static final int REQUEST_CODE_SETTING = 1111;

    /**
     * Dart 传来的权限名称 -> Android 权限; a name not known here adds none.
     */
    public static String[] getPermissions(List<String> names) {
        // Duplicates are kept. For example, ["storage", "photos"] gives four entries: both storage
        // permissions, twice.
        List<String> permissions = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                // String.valueOf turns a null entry into "null", which falls to default. A switch
                // on a null String would throw NullPointerException.
                switch (String.valueOf(name)) {
                    case "camera":
                        permissions.add(Manifest.permission.CAMERA);
                        break;
                    case "microphone":
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                        break;
                    case "storage":
                    case "photos":
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        break;
                    case "location":
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        break;
                    default:
                        break;
                }
            }
        }
        // Returns an empty array when names is null or none of them are known.
        return permissions.toArray(new String[0]);
    }

    /**
     * 跳转到本应用的设置详情页（返回时请求码 1111）
     */
    public static void jumpPermissionPage(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI names this app, so the details page that opens is this app's own.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
    }
}
