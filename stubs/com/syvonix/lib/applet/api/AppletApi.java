// Stand-in for the applet runtime's com.syvonix.lib.applet.api.AppletApi (a host program that no
// registry serves): the base of the api handlers that plug-ins add to the runtime. The runtime
// makes one per applet screen, calls onCreate, then invoke(appId, event, param, callback) for each
// api name listed in apis(), and onDestroy when the screen goes.
package com.syvonix.lib.applet.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public abstract class AppletApi {
    private final Activity activity;

    public AppletApi(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public abstract String[] apis();

    public abstract void invoke(String appId, String event, JSONObject param, ICallback callback);

    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }
}
