// Stand-in for the applet runtime's com.syvonix.lib.applet.main.AppletInfoDecryptor (a host
// program that no registry serves). The runtime sends a scanned url to its server, which tells
// whether it is the code of an applet and which page it opens. The stand-in has no server: a url
// whose query names "appId" is an applet's code, opening at its "path" with its "query"; any other
// url is not (onError).
package com.syvonix.lib.applet.main

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.model.StartParams
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

class AppletInfoDecryptor(private val finAppConfig: FinAppConfig) {
    private var released = false

    fun decrypt(context: Context, config: FinAppConfig, url: String, callback: FinSimpleCallback<StartAppletDecryptInfo>) {
        if (released) {
            callback.onError(-1, "released")
            return
        }
        val uri = Uri.parse(url)
        val appId = if (uri.isHierarchical) uri.getQueryParameter("appId") else null
        if (appId.isNullOrEmpty()) {
            callback.onError(-1, "not an applet code: $url")
            return
        }
        val path = uri.getQueryParameter("path")
        val startParams = if (path == null) null else StartParams(path, uri.getQueryParameter("query"))
        callback.onSuccess(StartAppletDecryptInfo(appId, startParams))
    }

    fun release() {
        released = true
    }
}
