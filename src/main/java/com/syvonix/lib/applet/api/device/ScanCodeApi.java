/*
 * Serves the applet API "scanCode" in three steps: the applet's camera scope, then the Android
 * camera permission, then ScanCaptureActivity, whose result is turned into a JSON reply. invoke
 * handles the scope step. requestCameraPermission handles the runtime permission and launches the
 * scanner with request code 32. onActivityResult receives the scanned text and scan type. Plain
 * text is returned directly. A network URL is first passed to AppletInfoDecryptor to see whether
 * it opens a page of the current applet, and if so that page's path is added to the reply. The
 * decryptor is created on first use, kept across scans and released in onDestroy.
 */
package com.syvonix.lib.applet.api.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.AppHost;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.AppletInfoDecryptor;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.StartAppletDecryptInfo;
import com.syvonix.lib.applet.model.StartParams;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity;

import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeApi extends BaseApi {

    private final FinAppHomeActivity activity;
    private final AppHost apiHost;
    /**
     * Created on the first URL result and reused by later scans until onDestroy releases it.
     */
    private AppletInfoDecryptor decryptHelper;

    public ScanCodeApi(FinAppHomeActivity activity, AppHost appHostEx) {
        super(activity);
        this.activity = activity;
        this.apiHost = appHostEx;
    }

    @Override
    public String[] apis() {
        return new String[]{"scanCode"};
    }

    @Override
    public void invoke(final String api, JSONObject param, final ICallback callback) {
        // Without an app id the call returns without answering the callback.
        if (TextUtils.isEmpty(apiHost.getAppConfig().getAppId())) {
            return;
        }
        ScopeRequest scopeRequest = new ScopeRequest();
        scopeRequest.addScope("scope.camera");
        final AppletScopeManager scopeManager = new AppletScopeManager(activity, apiHost.getAppConfig().getAppId());
        // On refusal the scope denial is recorded and the applet gets an auth-deny reply; on
        // success the flow moves on to the runtime permission.
        scopeManager.requestScope(scopeRequest, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean succeed) {
                if (succeed) {
                    requestCameraPermission(api, scopeManager, callback);
                } else {
                    scopeManager.authResultCallback("scope.camera", false);
                    CallbackHandlerKt.authDeny(callback, api);
                }
                return null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        switch (requestCode) {
            // Matches the request code used in requestCameraPermission.
            case 32:
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK without an Intent carries no text, so it is reported as a plain
                    // failure.
                    if (data == null) {
                        callback.onFail();
                        return;
                    }
                    final String result = data.getStringExtra("result");
                    final String scanType = data.getStringExtra("scanType");
                    // Null text, or text that is not an http or https URL, is returned as-is with
                    // a null path.
                    if (result == null || !URLUtil.isNetworkUrl(result)) {
                        callback.onSuccess(buildScanResult(result, scanType, null));
                    } else {//是url
                        FinAppConfig finAppConfig = activity.finAppletContainer.finAppConfig;
                        if (decryptHelper == null) {
                            decryptHelper = new AppletInfoDecryptor(finAppConfig);
                        }

                        // The outcome arrives asynchronously; both the success and error branches
                        // reply through onSuccess, so a failed decrypt still yields the scanned
                        // text.
                        decryptHelper.decrypt(activity, finAppConfig, result, new FinSimpleCallback<StartAppletDecryptInfo>() {
                            @Override
                            public void onSuccess(StartAppletDecryptInfo decryptInfo) {
                                JSONObject jsonObj = null;
                                String appId = decryptInfo.getAppId();
                                // Only a code that points at the applet now running gets a path;
                                // codes for other applets get null.
                                if (appId != null && appId.equals(activity.getAppContext().getAppId())) {
                                    StartParams startParams = decryptInfo.startParams;
                                    String path = null;
                                    if (startParams != null) {
                                        path = startParams.getPath();
                                        String query = startParams.getQuery();
                                        // For path "pages/index" and query "a=1" this builds
                                        // "pages/index?a=1"; with a null query it builds
                                        // "pages/index?", and a null or empty path is left
                                        // unchanged.
                                        if (path != null && !path.isEmpty()) {
                                            path += "?";
                                            if (query != null) {
                                                path += query;
                                            }
                                        }
                                    }
                                    // A matching applet with no start path still gets an empty
                                    // string, which tells it apart from the null given to
                                    // non-matching codes.
                                    if (path != null) {
                                        jsonObj = buildScanResult(result, scanType, path);
                                    } else {
                                        jsonObj = buildScanResult(result, scanType, "");
                                    }
                                } else {
                                    jsonObj = buildScanResult(result, scanType, null);
                                }
                                callback.onSuccess(jsonObj);
                            }

                            @Override
                            public void onError(int code, String errorMsg) {
                                FLog.w("ScanCodeModule", "decrypt applet info fail:" + errorMsg);
                                callback.onSuccess(buildScanResult(result, scanType, null));
                            }
                        });
                    }

                } else {
                    // Any result code other than RESULT_OK, such as leaving the scanner, is
                    // reported as a cancel.
                    callback.onCancel();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (decryptHelper != null) {
            decryptHelper.release();
        }
    }

    /**
     * rawData is the UTF-8 bytes of text as single-line Base64; for example "ab" becomes "YWI=".
     * Because org.json's put removes a key when given null, a null rawData, result or path leaves
     * that key out of the reply.
     */
    public static JSONObject buildScanResult(String text, String scanType, String path) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("charSet", "utf-8");
            String rawData = text != null ? Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) : null;
            obj.put("rawData", rawData);
            obj.put("result", text);
            obj.put("scanType", scanType);
            obj.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * checkPermissions is given a granted callback, a null fourth argument, a callback receiving
     * the denied permissions, and a final callback that replies with disableAuthorized; every
     * branch records the outcome through authResultCallback before replying.
     */
    private void requestCameraPermission(final String api, final AppletScopeManager scopeManager, final ICallback callback) {
        PermissionKt.checkPermissions(activity, new String[]{"android.permission.CAMERA"}, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                scopeManager.authResultCallback("android.permission.CAMERA", true);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getContext(), ScanCaptureActivity.class));
                // The launch goes through the callback with request code 32, the code
                // onActivityResult switches on.
                callback.startActivityForResult(intent, 32);
                return null;
            }
        }, null, new Function1<String[], Unit>() {
            @Override
            public Unit invoke(String[] deniedPermissions) {
                scopeManager.authResultCallback("android.permission.CAMERA", false);
                CallbackHandlerKt.unauthorized(callback, api, deniedPermissions);
                return null;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                scopeManager.authResultCallback("android.permission.CAMERA", false);
                CallbackHandlerKt.disableAuthorized(callback, api);
                return null;
            }
        });
    }
}
