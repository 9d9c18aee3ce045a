// Stand-in for the applet runtime's scope record (com.syvonix.lib.applet.modules.applet_scope.bean;
// a host program that no registry serves): one scope of an applet and what the user said to it.
package com.syvonix.lib.applet.modules.applet_scope.bean

class AppletScopeBean(val scope: String, val status: Status = Status.UNSET) {
    enum class Status { UNSET, ALLOW, DISALLOW }

    fun isAllow(): Boolean = status == Status.ALLOW

    fun isDisallow(): Boolean = status == Status.DISALLOW
}
