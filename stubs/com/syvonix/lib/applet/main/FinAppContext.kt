// Stand-in for the applet runtime's com.syvonix.lib.applet.main.FinAppContext (a host program
// that no registry serves): the running applet's id and the host's settings.
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

class FinAppContext(val appId: String?, val finAppConfig: FinAppConfig)
