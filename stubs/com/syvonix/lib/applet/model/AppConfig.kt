// Stand-in for the applet runtime's own config of one running applet (a host program that no
// registry serves): its id and its folder of temporary files.
package com.syvonix.lib.applet.model

import android.content.Context
import java.io.File

class AppConfig(val appId: String?) {
    /**
     * The applet's temporary files, which "finfile://<name>" urls name (see FinAppClient's
     * getFinFileAbsolutePath). The stand-in host has one user, so the folder has no user part.
     */
    fun getMiniAppTempPathWithUserId(context: Context): String =
        File(context.filesDir, "finapplet/$appId").absolutePath
}
