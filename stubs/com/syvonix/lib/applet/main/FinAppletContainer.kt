// Stand-in for the applet runtime's container of a running applet (a host program that no
// registry serves): here only the host's settings it carries.
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

class FinAppletContainer(@JvmField val finAppConfig: FinAppConfig)
