// Stand-in for the applet runtime's com.syvonix.lib.applet.model.StartParams (a host program that
// no registry serves): the page and query an applet is opened at.
package com.syvonix.lib.applet.model

class StartParams(val path: String?, val query: String?)
