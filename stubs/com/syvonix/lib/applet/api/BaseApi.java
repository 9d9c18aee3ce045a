// Stand-in for the applet runtime's com.syvonix.lib.applet.api.BaseApi (a host program that no
// registry serves): the base of the runtime's built-in api handlers. The runtime makes a handler
// per applet screen, calls invoke(api, param, callback) for each api name it lists in apis(), hands
// it the results of the screens it opened and calls onDestroy when the screen goes.
package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public abstract class BaseApi {
    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String[] apis();

    public abstract void invoke(String api, JSONObject param, ICallback callback);

    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }
}
