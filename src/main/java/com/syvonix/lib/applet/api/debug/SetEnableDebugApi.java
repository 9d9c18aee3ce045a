/*
 * Handles the applet API "setEnableDebug". invoke reads the enableDebug flag and passes it to
 * setDebugEnabled. The call is refused when the host configuration forces debug on or off
 * globally. Otherwise it switches WebView content debugging and stores the per-applet flag in
 * DebugModeStore. When the stored flag actually changes, it shows a toast and, 1500 ms later, asks
 * the AIDL server to finish the running applet and then closes the host activity.
 */
package com.syvonix.lib.applet.api.debug;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.ext.context.ContextRunner;
import com.syvonix.lib.applet.ext.debug.DebugModeStore;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlServer;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.utils.ThreadUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class SetEnableDebugApi extends BaseApi {

    private FinAppContext appContext;

    public SetEnableDebugApi(Context context, FinAppContext finAppContext) {
        super(context);
        this.appContext = finAppContext;
    }

    private void setDebugEnabled(final String api, final boolean isEnable, final ICallback callback) {
        final String appId = appContext.getAppId();
        // Without an app id no per-applet store can be keyed, so the call fails with no message.
        if (appId == null) {
            callback.onFail();
            return;
        } else {
            //根据appConfig的debugMode决定执行
            if (appContext.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeEnable) {
                callback.onFail(CallbackHandlerKt.apiFail(api, "App has enabled global debug, setEnableDebug is invalid"));
                return;
            }
            if (appContext.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbidden) {
                callback.onFail(CallbackHandlerKt.apiFail(api, "App has forbidden global debug, setEnableDebug is invalid"));
                return;
            }
        }
        // WebView debugging is set before the stored flag is compared, so it is applied even when
        // the flag turns out to be unchanged.
        ContextRunner.run(getContext(), new Function1<Context, Unit>() {
            @Override
            public Unit invoke(Context context) {
                WebView.setWebContentsDebuggingEnabled(isEnable);
                return null;
            }
        });
        DebugModeStore debugStore = new DebugModeStore(getContext(), appId);
        // An unchanged flag replies success without a toast or restart, for example when enabling
        // an applet that is already in debug mode.
        if (isEnable == debugStore.isEnabled()) {
            callback.onSuccess(CallbackHandlerKt.apiOk(api));
            return;
        }
        debugStore.setEnabled(isEnable);
        if (isEnable) {
            // The same string resource is formatted with the Chinese word for "enabled" or
            // "disabled".
            Toast.makeText(getContext(), getContext().getString(com.syvonix.lib.applet.R.string.fin_applet_debug_mode, "启用"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getContext().getString(com.syvonix.lib.applet.R.string.fin_applet_debug_mode, "关闭"), Toast.LENGTH_SHORT).show();
        }
        // The restart is posted 1500 ms later on ThreadUtils' handler, leaving the toast time to
        // show first.
        ThreadUtils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast requires this API to have been built with a FinAppHomeActivity as its
                // context; any other context throws ClassCastException here.
                final FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
                activity.invokeAidlServerApi("finishRunningApplet", new Function1<AidlServer, Object>() {
                    @Override
                    public Object invoke(AidlServer server) {
                        // The activity finishes from inside the "finishRunningApplet" server
                        // callback, after the server has been reached.
                        activity.finish();
                        return null;
                    }
                });
            }
        }, 1500);
    }

    @Override
    public String[] apis() {
        return new String[]{"setEnableDebug"};
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        // optBoolean yields false when enableDebug is missing or cannot be read as a boolean, so a
        // call without it disables debugging.
        final boolean enableDebug = param.optBoolean("enableDebug");
        setDebugEnabled(api, enableDebug, callback);
    }
}
