// Stand-in for the applet runtime's permission helpers (com.syvonix.lib.applet.modules.permission;
// a host program that no registry serves): ask Android for permissions on an applet's behalf.
// A permission that the host app does not declare in its manifest can never be granted to an
// applet: that is answered "disallowed". Granted ones answer at once; the others are asked for, and
// FinAppHomeActivity hands the user's answer back through onRequestPermissionsResult.
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * onRationale, when given, is called (instead of asking) with the permissions Android says need
 * an explanation first; null asks straight away.
 */
fun checkPermissions(
    activity: Activity,
    permissions: Array<String>,
    onGranted: () -> Unit,
    onRationale: ((Array<String>) -> Unit)?,
    onDenied: (Array<String>) -> Unit,
    onDisallowByApplet: () -> Unit
) {
    val declared = try {
        activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.toSet() ?: emptySet()
    } catch (e: PackageManager.NameNotFoundException) {
        emptySet<String>()
    }
    if (permissions.any { it !in declared }) {
        onDisallowByApplet()
        return
    }
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }.toTypedArray()
    if (missing.isEmpty()) {
        onGranted()
        return
    }
    if (onRationale != null) {
        val explain = missing.filter { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        if (explain.isNotEmpty()) {
            onRationale(explain.toTypedArray())
            return
        }
    }
    val requestCode = PermissionRequests.add { granted, denied ->
        if (denied.isEmpty() && granted.containsAll(missing.toList())) onGranted() else onDenied(denied)
    }
    ActivityCompat.requestPermissions(activity, missing, requestCode)
}

fun Activity.askForPermissions(vararg permissions: String): PermissionRequest =
    PermissionRequest(this, arrayOf(*permissions))

@JvmName("askForPermissionsOf")
fun askForPermissions(activity: Activity, vararg permissions: String): PermissionRequest =
    PermissionRequest(activity, arrayOf(*permissions))

class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {
    private var granted: () -> Unit = {}
    private var denied: (Array<String>) -> Unit = {}
    private var disallowed: () -> Unit = {}

    fun onGranted(block: () -> Unit) = apply { granted = block }

    fun onDenied(block: (Array<String>) -> Unit) = apply { denied = block }

    fun onDisallowByApplet(block: () -> Unit) = apply { disallowed = block }

    fun go() {
        checkPermissions(activity, permissions, granted, null, denied, disallowed)
    }
}

/** Requests waiting for the user's answer, by request code. */
object PermissionRequests {
    private var nextCode = 0x4f00
    private val pending = HashMap<Int, (List<String>, Array<String>) -> Unit>()

    @Synchronized
    internal fun add(answer: (List<String>, Array<String>) -> Unit): Int {
        val code = nextCode++
        pending[code] = answer
        return code
    }

    /** Hands the answer on to its request; false when the code is none of them. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        val answer = synchronized(this) { pending.remove(requestCode) } ?: return false
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filter { it !in granted }.toTypedArray()
        answer(granted, denied)
        return true
    }
}
