// Stand-in for the applet runtime's com.syvonix.lib.applet.api.AppHost (a host program that no
// registry serves): what the runtime tells an api about the applet it serves.
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.model.AppConfig

open class AppHost(val appConfig: AppConfig)
