// Stand-in for the applet runtime's com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
// (a host program that no registry serves): what the user allowed each applet (its "scopes", such
// as scope.record or scope.camera), kept in the app's preferences. A scope not yet answered is
// asked in a dialog; the answer is kept. Listeners hear each change of an applet's scopes.
package com.syvonix.lib.applet.modules.applet_scope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

class AppletScopeManager(private val context: Context, private val appId: String?) {
    interface AppletScopeListener {
        fun onScopeChanged(scopeBean: AppletScopeBean)
    }

    private val prefs = context.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)
    private var listener: AppletScopeListener? = null

    fun getScope(scope: String): AppletScopeBean =
        AppletScopeBean(scope, prefs.getString(scope, null)?.let { AppletScopeBean.Status.valueOf(it) } ?: AppletScopeBean.Status.UNSET)

    /** Answers true when every scope is allowed, false when one is refused; asks the user for the unanswered. */
    fun requestScope(request: ScopeRequest, callback: (Boolean) -> Unit) {
        val scopes = request.requestScopeList.map { getScope(it.scope) }
        if (scopes.any { it.isDisallow() }) {
            callback(false)
            return
        }
        val unset = scopes.firstOrNull { !it.isAllow() }
        if (unset == null) {
            callback(true)
            return
        }
        ask(unset.scope) { allowed ->
            authResultCallback(unset.scope, allowed)
            if (allowed) requestScope(request, callback) else callback(false)
        }
    }

    private fun ask(scope: String, answer: (Boolean) -> Unit) {
        val activity = context as? Activity
        if (activity == null || activity.isFinishing) {
            answer(false)
            return
        }
        val name = when (scope) {
            "scope.record" -> context.getString(R.string.fin_applet_scope_record)
            "scope.camera" -> context.getString(R.string.fin_applet_scope_camera)
            else -> scope
        }
        var answered = false
        AlertDialog.Builder(activity)
            .setMessage(context.getString(R.string.fin_applet_scope_request, name))
            .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> answered = true; answer(true) }
            .setNegativeButton(R.string.fin_applet_scope_refuse) { _, _ -> answered = true; answer(false) }
            .setOnCancelListener { if (!answered) { answered = true; answer(false) } }
            .show()
    }

    /** Keeps what was decided for a scope (or a permission) of this applet; listeners hear a change. */
    fun authResultCallback(scope: String, allowed: Boolean) {
        val status = if (allowed) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
        if (getScope(scope).status == status) return
        prefs.edit().putString(scope, status.name).apply()
        val bean = AppletScopeBean(scope, status)
        synchronized(listeners) { listeners.filter { it.first == appId }.map { it.second } }.forEach { it.onScopeChanged(bean) }
    }

    fun registerScopeChange(listener: AppletScopeListener) {
        unregisterScopeChange()
        this.listener = listener
        synchronized(listeners) { listeners.add(appId to listener) }
    }

    fun unregisterScopeChange() {
        val old = listener ?: return
        listener = null
        synchronized(listeners) { listeners.removeAll { it.second === old } }
    }

    private companion object {
        val listeners = mutableListOf<Pair<String?, AppletScopeListener>>()
    }
}
