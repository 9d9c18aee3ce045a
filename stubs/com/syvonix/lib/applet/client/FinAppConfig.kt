// Stand-in for the applet runtime's com.syvonix.lib.applet.client.FinAppConfig (a host program
// that no registry serves): the host app's settings of the runtime; here only its debug mode.
package com.syvonix.lib.applet.client

class FinAppConfig(val appletDebugMode: AppletDebugMode = AppletDebugMode.appletDebugModeUndefined) {
    /** Undefined leaves debugging to each applet (setEnableDebug); Enable and Forbidden fix it for all. */
    enum class AppletDebugMode { appletDebugModeUndefined, appletDebugModeEnable, appletDebugModeForbidden }
}
