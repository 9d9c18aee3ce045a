// Stand-in for the applet runtime's com.syvonix.lib.applet.ext.context.ContextRunner (a host
// program that no registry serves): runs a block with a context on the main thread.
package com.syvonix.lib.applet.ext.context

import android.content.Context
import android.os.Looper
import com.syvonix.lib.applet.utils.ThreadUtils

object ContextRunner {
    @JvmStatic
    fun run(context: Context, block: (Context) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block(context)
        } else {
            ThreadUtils.getHandler().post { block(context) }
        }
    }
}
