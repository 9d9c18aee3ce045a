// Stand-in for the applet runtime's com.syvonix.lib.applet.interfaces.ICallback (a host program
// that no registry serves): how an api handler answers the applet's call. The runtime's bridge
// implements it; here the caller (a test doing the runtime's part) does.
package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

public interface ICallback {
    void onSuccess(JSONObject result);

    void onFail(JSONObject result);

    /** A failure with no message: the runtime answers "<api>:fail". */
    void onFail();

    void onCancel();

    /** Opens a screen whose result the runtime hands back to the api's onActivityResult. */
    void startActivityForResult(Intent intent, int requestCode);
}
