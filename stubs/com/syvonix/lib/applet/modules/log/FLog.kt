// Stand-in for the applet runtime's com.syvonix.lib.applet.modules.log.FLog (a host program that
// no registry serves): its log, written to Android's.
package com.syvonix.lib.applet.modules.log

import android.util.Log

object FLog {
    @JvmStatic
    fun w(tag: String, msg: String?) {
        Log.w(tag, msg ?: "")
    }
}
