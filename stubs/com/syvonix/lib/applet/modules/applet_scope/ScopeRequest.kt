// Stand-in for the applet runtime's com.syvonix.lib.applet.modules.applet_scope.ScopeRequest (a
// host program that no registry serves): the scopes an api asks the user for.
package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

class ScopeRequest {
    val requestScopeList: MutableList<AppletScopeBean> = mutableListOf()

    fun addScope(scope: String) {
        requestScopeList.add(AppletScopeBean(scope))
    }
}
