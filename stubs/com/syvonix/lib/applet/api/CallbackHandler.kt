// Stand-in for the applet runtime's callback helpers (com.syvonix.lib.applet.api.CallbackHandlerKt;
// a host program that no registry serves): the answers an api gives, in the applet's
// "<api>:ok" / "<api>:fail <reason>" errMsg form.
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

fun apiOk(api: String): JSONObject = JSONObject().put("errMsg", "$api:ok")

fun apiFail(api: String, reason: String?): JSONObject =
    JSONObject().put("errMsg", if (reason.isNullOrEmpty()) "$api:fail" else "$api:fail $reason")

/** Fails with the errMsg given whole. */
fun fail(callback: ICallback, errMsg: String) {
    callback.onFail(JSONObject().put("errMsg", errMsg))
}

/** The user refused the applet's scope. */
fun authDeny(callback: ICallback, api: String) {
    callback.onFail(apiFail(api, "auth deny"))
}

/** The user refused the Android permissions named. */
fun unauthorized(callback: ICallback, api: String, deniedPermissions: Array<String>) {
    callback.onFail(apiFail(api, "unauthorized, permission denied: " + deniedPermissions.joinToString(",")))
}

/** The host app does not let applets have the permission. */
fun disableAuthorized(callback: ICallback, api: String) {
    callback.onFail(apiFail(api, "disable authorized"))
}
