// Stand-in for the applet runtime's com.syvonix.lib.applet.model.StartAppletDecryptInfo (a host
// program that no registry serves): what an applet's code says: which applet, and where it opens.
package com.syvonix.lib.applet.model

class StartAppletDecryptInfo(val appId: String?, @JvmField val startParams: StartParams?)
