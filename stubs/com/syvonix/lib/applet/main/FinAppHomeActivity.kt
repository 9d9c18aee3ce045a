// Stand-in for the applet runtime's com.syvonix.lib.applet.main.FinAppHomeActivity (a host program
// that no registry serves): the screen one applet runs in. No applet page is shown (no web view,
// no JavaScript): it holds what the api handlers ask of it: the applet's id and configs (from its
// intent: EXTRA_APP_ID, and EXTRA_APPLET_DEBUG_MODE for the host's debug mode), the link to the
// host process, the mark of apis using the microphone, permission answers, and the events sent to
// the applet's service, which go to serviceEventListener (the applet's JavaScript side) on the
// main thread.
package com.syvonix.lib.applet.main

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.ipc.AidlServer
import com.syvonix.lib.applet.model.AppConfig
import com.syvonix.lib.applet.modules.permission.PermissionRequests

open class FinAppHomeActivity : Activity() {
    fun interface ServiceEventListener {
        fun onServiceEvent(event: String, params: String?)
    }

    lateinit var finAppletContainer: FinAppletContainer
    lateinit var appContext: FinAppContext
    lateinit var mAppConfig: AppConfig
    val appId: String? get() = appContext.appId

    var serviceEventListener: ServiceEventListener? = null
    private val usingRecord = LinkedHashSet<Int>()
    private val aidlServer = AidlServer()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val debugMode = intent.getStringExtra(EXTRA_APPLET_DEBUG_MODE)
            ?.let { FinAppConfig.AppletDebugMode.valueOf(it) } ?: FinAppConfig.AppletDebugMode.appletDebugModeUndefined
        val finAppConfig = FinAppConfig(debugMode)
        finAppletContainer = FinAppletContainer(finAppConfig)
        appContext = FinAppContext(appId, finAppConfig)
        mAppConfig = AppConfig(appId)
    }

    /** Runs block with the link to the host process; api names the call, for the log. */
    fun invokeAidlServerApi(api: String, block: (AidlServer) -> Any?) {
        block(aidlServer)
    }

    /** An api started using the microphone (the runtime shows that the applet records). */
    @Synchronized
    fun notifyUsingRecord(id: Int) {
        usingRecord.add(id)
    }

    @Synchronized
    fun cancelUsing(id: Int) {
        usingRecord.remove(id)
    }

    @Synchronized
    fun isUsingRecord(): Boolean = usingRecord.isNotEmpty()

    /** Sends an event to the applet's service; viewId 0 means the service itself. */
    fun serviceSubscribeCallbackHandlerCompat(event: String, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        mainHandler.post {
            serviceEventListener?.onServiceEvent(event, params)
            callback?.onReceiveValue(null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!PermissionRequests.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        const val EXTRA_APP_ID = "appId"
        const val EXTRA_APPLET_DEBUG_MODE = "appletDebugMode"
    }
}
