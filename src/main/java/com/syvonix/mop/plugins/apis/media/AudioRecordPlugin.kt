/*
 * Exposes startRecord and stopRecord to an applet, backed by the shared RecordHelper singleton.
 * startRecord first asks the applet scope manager for "scope.record", then asks Android for
 * RECORD_AUDIO, builds a RecordConfig and starts recording into a timestamped file. Results come
 * back through listeners that call the applet's callback. A scope listener registered in onCreate
 * stops recording when the record scope is revoked, and onDestroy removes it and stops recording.
 * Because RecordHelper is one shared instance, each startRecord replaces the listeners set by any
 * earlier call.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.MediaRecorder
import android.util.Log
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.utils.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class AudioRecordPlugin(activity: Activity) : AppletApi(activity) {
    /**
     * The host context must be a FinAppHomeActivity, or construction fails with a
     * ClassCastException.
     */
    private val activity: FinAppHomeActivity = getContext() as FinAppHomeActivity
    /**
     * This plugin object's hash code serves as the key passed to notifyUsingRecord and
     * cancelUsing, so the activity can track this plugin's microphone use.
     */
    private val recordId = hashCode()
    /**
     * Bound to the activity's appId and used only for the scope-change listener; invoke builds its
     * own manager from the appId it receives.
     */
    private val scopeManager: AppletScopeManager = AppletScopeManager(context, this.activity.appId)

    /**
     * A Context that is not an Activity makes this cast throw.
     */
    constructor(context: Context) : this(context as Activity)

    override fun apis(): Array<String> {
        return arrayOf(
            "startRecord",
            "stopRecord"
        )
    }

    /**
     * An event other than the two listed matches no branch, so its callback is never called.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        when(event){
            "startRecord" -> {
                // 启动录音
                AppletScopeManager(context, appId).apply {
                    val scopeRequest = ScopeRequest()
                    scopeRequest.addScope("scope.record")
                    // On a grant, the same manager and request go to doStartRecord, so the scope
                    // result is reported only after the OS permission outcome is known.
                    this.requestScope(scopeRequest){
                        if (it) {
                            doStartRecord(param, this, scopeRequest, callback)
                        } else {
                            authResultCallback("scope.record", false)
                            authDeny(callback, event)
                        }
                    }
                }
            }
            "stopRecord" -> {
                // The param is ignored, and success is reported whether or not a recording was
                // running.
                stopRecord(param, callback)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        scopeManager.registerScopeChange(object: AppletScopeManager.AppletScopeListener{
            override fun onScopeChanged(scopeBean: AppletScopeBean) {
                // Only a revoked "scope.record" stops recording; the callback is null because no
                // applet call is waiting for this stop.
                if (scopeBean.scope == "scope.record"
                    && scopeBean.isDisallow()
                ) {
                    stopRecord(JSONObject(), null)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        scopeManager.unregisterScopeChange()
        // A recording still running stops with the applet, and the recorder lets go of the
        // listeners that hold its activity and callback.
        stopRecord(JSONObject(), null)
        RecordHelper.getInstance().setRecordStateListener(null)
        RecordHelper.getInstance().setRecordResultListener(null)
    }


    /**
     * Each of the three permission outcomes reports to authResultCallback before the applet
     * callback is answered, so the manager learns the final scope result.
     */
    private fun doStartRecord(param: JSONObject, scopeManager: AppletScopeManager, scopeRequest: ScopeRequest, callback: ICallback) {

        activity.askForPermissions(Manifest.permission.RECORD_AUDIO)
                .onGranted {
                    // The request holds only the one scope added in invoke, so first() is
                    // "scope.record".
                    val scope = scopeRequest.requestScopeList.first().scope
                    scopeManager.authResultCallback(scope, true)
                    var parameter = RecordConfig()
                    parameter.setSampleRate(8000)
                    // The source name is fixed at "auto", so this always passes DEFAULT.
                    parameter.setAndroidAudioSource(when ("auto") {
                        "mic" -> MediaRecorder.AudioSource.MIC
                        "auto" -> MediaRecorder.AudioSource.DEFAULT
                        "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                        "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                        "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        else -> MediaRecorder.AudioSource.DEFAULT
                    })
                    // Recordings go to the applet's per-user temp directory, which
                    // createRecordPath creates if it is absent.
                    parameter.setRecordDir(activity.mAppConfig.getMiniAppTempPathWithUserId(activity))

                    // The format name is fixed at "mp3", so MP3 is always chosen and the branch
                    // below takes CHANNEL_IN_MONO.
                    parameter.setRecordFormat(when ("mp3") {
                        "aac" -> RecordConfig.RecordFormat.AAC
                        "mp3" -> RecordConfig.RecordFormat.MP3
                        "PCM" -> RecordConfig.RecordFormat.PCM
                        "pcm" -> RecordConfig.RecordFormat.PCM
                        "wav" -> RecordConfig.RecordFormat.WAV
                        else -> RecordConfig.RecordFormat.MP3
                    })
                    if (parameter.format == RecordConfig.RecordFormat.MP3) {
                        parameter.setChannelConfig(AudioFormat.CHANNEL_IN_MONO)
                    } else {
                        parameter.setChannelConfig(AudioFormat.CHANNEL_IN_STEREO)
                    }
                    // min(60000, 600000) is 60000, so the recording limit is always 60000.
                    parameter.setRecordTime(Math.min(60000, 600000).toLong())

                    // The recorded data is not read here; only the state and the result are used.
                    RecordHelper.getInstance().setRecordDataListener { }
                    RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                        override fun onStateChange(state: RecordHelper.RecordState) {
                            // Any state other than RECORDING clears the activity's in-use mark for
                            // this recorder.
                            if (state == RecordHelper.RecordState.RECORDING) {
                                activity.notifyUsingRecord(recordId)
                            } else {
                                activity.cancelUsing(recordId)
                            }
                        }

                        // A recorder error clears the in-use mark and fails the start call with
                        // errCode 10001, using an empty message when the error is null.
                        override fun onError(error: String?) {
                            activity.cancelUsing(recordId)
                            callback.onFail(
                                JSONObject()
                                    .put("errCode", 10001)
                                    .put("errMsg", error ?: "")
                            )
                        }
                    })
                    RecordHelper.getInstance().setRecordResultListener(object : RecordResultListener {
                        override fun onResult(file: File, duration: Long) {
                            val path = file.absolutePath.substringAfterLast("/").let {
                                "finfile://$it"
                            }
                            callback.onSuccess(JSONObject().put("tempFilePath", path))
                        }
                    })
                    // When the directory cannot be created, createRecordPath returns null, and
                    // that null is passed on to startRecord.
                    RecordHelper.getInstance().startRecord(createRecordPath(parameter.recordDir, parameter.format), parameter)
                }.onDenied {
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                    unauthorized(callback, "startRecord", it)
                }
                .onDisallowByApplet {
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                    disableAuthorized(callback, "startRecord")
                }
                .go()

    }

    /**
     * The param is unused; the lifecycle and scope paths pass a null callback so that nothing is
     * answered.
     */
    private fun stopRecord(param: JSONObject, callback: ICallback?) {
        RecordHelper.getInstance().stopRecord()
        callback?.onSuccess(JSONObject())
    }

    //获取文件保存路径

    private fun createRecordPath(audioPath: String, format: RecordConfig.RecordFormat): String? {
        // A null result signals that the directory could not be created. Otherwise the path is the
        // directory, a slash, "tmp_record_", a yyyyMMdd_HH_mm_ss timestamp and the format's
        // extension appended directly. Two starts within the same second therefore get the same
        // name.
        if (!FileUtils.createOrExistsDir(audioPath)) {
            Log.w("InnerApi", "文件夹创建失败：$audioPath")
            return null
        }
        //路径+时间戳文件名+格式
        return String.format(Locale.getDefault(), "%s/%s%s", audioPath,
                String.format(Locale.getDefault(), "tmp_record_%s", FileUtils.getNowString(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))),
                format.extension)
    }
}
