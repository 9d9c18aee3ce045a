// Stand-in for the applet runtime's com.syvonix.lib.applet.modules.callback.FinSimpleCallback (a
// host program that no registry serves): the answer of an asynchronous runtime call.
package com.syvonix.lib.applet.modules.callback

abstract class FinSimpleCallback<T> {
    abstract fun onSuccess(result: T)

    abstract fun onError(code: Int, error: String?)
}
