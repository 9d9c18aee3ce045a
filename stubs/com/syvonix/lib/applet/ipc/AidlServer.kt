// Stand-in for the applet runtime's com.syvonix.lib.applet.ipc.AidlServer (a host program that no
// registry serves): the binder through which an applet's process reaches the host app's process.
// The stand-in runs in one process, so it is a plain object that FinAppHomeActivity hands to the
// callers of invokeAidlServerApi.
package com.syvonix.lib.applet.ipc

class AidlServer
