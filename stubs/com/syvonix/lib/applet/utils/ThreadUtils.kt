// Stand-in for the applet runtime's com.syvonix.lib.applet.utils.ThreadUtils (a host program that
// no registry serves): the main thread's handler.
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun getHandler(): Handler = mainHandler
}
