// Stand-in for the applet runtime's com.syvonix.lib.applet.client.FinAppClient (a host program
// that no registry serves): only the members the app calls.
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import java.io.File

object FinAppClient {
    /** The applets run in processes of their own, named "<package>:FinApp…"; the app's own process is not one. */
    fun isFinAppProcess(context: Context): Boolean = Application.getProcessName()?.contains(":FinApp") == true

    val appletApiManager = AppletApiManager()

    class AppletApiManager {
        /** The file that a "finfile:" url names, under that applet's folder of the app's files. */
        fun getFinFileAbsolutePath(context: Context, appId: String, url: String): String =
            File(File(context.filesDir, "finapplet/$appId"), url.removePrefix("finfile:").trimStart('/')).absolutePath
    }
}
