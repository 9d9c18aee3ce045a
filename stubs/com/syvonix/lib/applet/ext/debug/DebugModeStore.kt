// Stand-in for the applet runtime's com.syvonix.lib.applet.ext.debug.DebugModeStore (a host
// program that no registry serves): each applet's own debug flag, kept in the app's preferences.
package com.syvonix.lib.applet.ext.debug

import android.content.Context

class DebugModeStore(context: Context, private val appId: String) {
    private val prefs = context.getSharedPreferences("fin_applet_debug_mode", Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean(appId, false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(appId, enabled).apply()
    }
}
