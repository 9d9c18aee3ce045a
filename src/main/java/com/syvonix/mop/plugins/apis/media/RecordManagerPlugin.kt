/*
 * Connects an applet's "recorderManager" calls to a shared RecordHelper recorder and reports
 * recorder activity back to the applet as events. invoke sends "start" through a scope check, then
 * the runtime RECORD_AUDIO permission, then startRecord, which builds a RecordConfig, registers
 * state, data and result listeners on the singleton and records to a timestamped file. The
 * "pause", "resume" and "stop" methods go straight to the same singleton. All outgoing events pass
 * through dispatchEvent, and recordController plus usingId are shared between the listeners and
 * onDestroy, which stops recording and detaches the listeners.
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
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.recorder.utils.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min

/**
 * One instance per host activity; the recorder itself is the RecordHelper singleton, so every
 * instance drives the same recording.
 */
class RecordManagerPlugin(activity: Activity) : AppletApi(activity) {

    /**
     * The cast throws ClassCastException at construction if the host is not a FinAppHomeActivity.
     */
    private val homeActivity: FinAppHomeActivity = context as FinAppHomeActivity
    private val recordController = RecordController(homeActivity)
    /**
     * The instance hash tags this plugin's use of the recorder, so notifyUsingRecord and the
     * cancelUsing calls in the listeners and onDestroy refer to the same key.
     */
    private val usingId = hashCode()

    /**
     * Lets the plugin be built from a Context, which must actually be an Activity or the cast
     * throws.
     */
    constructor(context: Context) : this(context as Activity)

    override fun apis(): Array<String> {
        return arrayOf("recorderManager")
    }

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        // optString yields an empty string when "method" is absent, which matches no branch and
        // ends in onFail; a missing "data" object gives null, which startRecord also turns into
        // onFail.
        val method = param.optString("method")
        val data = param.optJSONObject("data")
        when (method) {
            "start" -> {
                // The applet scope "scope.record" is asked for before the Android permission, and
                // the return stops the shared onFail at the end from also firing.
                AppletScopeManager(context, appId)
                    .also { appletScopeManager ->
                        val scopeRequest = ScopeRequest()
                        scopeRequest.addScope("scope.record")
                        appletScopeManager.requestScope(scopeRequest) { granted ->
                            if (granted) {
                                startRecord(
                                    appId,
                                    data,
                                    appletScopeManager,
                                    scopeRequest,
                                    callback
                                )
                            } else {
                                // A refused scope is recorded as not authorised before the
                                // auth-deny error reaches the caller.
                                appletScopeManager.authResultCallback(
                                    "scope.record",
                                    false
                                )
                                authDeny(callback, method)
                            }
                        }
                    }
                return
            }
            "pause" -> {
                pauseRecording(callback)
                return
            }
            "resume" -> {
                resumeRecording(callback)
                return
            }
            "stop" -> {
                stopRecording(callback)
                return
            }
        }
        // Reached only for a method name outside the four handled ones.
        callback.onFail()
    }

    private fun startRecord(
        appId: String,
        params: JSONObject?,
        appletScopeManager: AppletScopeManager,
        scopeRequest: ScopeRequest,
        callback: ICallback
    ) {
        // With no "data" object nothing is read and control falls through to onFail below.
        params?.let {
            //录音时长
            it.optInt(
                "duration",
                60000
            ).let { duration ->
                if (duration <= 0) {
                    // Duration is in milliseconds with a default of 60000; zero or negative values
                    // send an onError event and also fail the call.
                    val data = JsonObject().apply {
                        this.addProperty("errMsg", "start:fail record fail")
                    }
                    dispatchEvent("onError", data)
                    fail(callback, "start:fail record fail")
                    return
                }
                //采样率
                val sampleRate = it.optInt(
                    "sampleRate",
                    8000
                )
                //声道数
                val channel = it.optInt(
                    "numberOfChannels",
                    2
                )
                //编码码率
                it.optInt(
                    "encodeBitRate",
                    48000
                )

                //音频格式
                val format = it.optString(
                    "format",
                    "mp3"
                )
                //指定帧大小
                val frameSize = it.optLong("frameSize")
                // frameSize is read as a long so values beyond Int range can be rejected; when
                // absent it is 0, which later turns frame delivery off.
                if (frameSize > Int.MAX_VALUE) {
                    fail(callback, "start:fail frameSize is greater than 2147483647")
                    return
                }

                val audioSource = it.optString("audioSource", "auto")
                // Any value not listed, including the default "auto", selects the platform default
                // source.
                val androidAudioSource = when (audioSource) {
                    "mic" -> MediaRecorder.AudioSource.MIC
                    "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                    "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                    else -> MediaRecorder.AudioSource.DEFAULT
                }

                // Matching is case sensitive except for PCM; an unknown format such as "ogg"
                // records as MP3.
                val type = when (format) {
                    "PCM", "pcm" -> RecordConfig.RecordFormat.PCM
                    "wav" -> RecordConfig.RecordFormat.WAV
                    "mp3" -> RecordConfig.RecordFormat.MP3
                    "aac" -> RecordConfig.RecordFormat.AAC
                    else -> RecordConfig.RecordFormat.MP3
                }

                //动态权限申请
                askForPermissions(homeActivity, Manifest.permission.RECORD_AUDIO)
                    .onGranted {
                        // Only "scope.record" was added to the request, so the first entry is that
                        // scope.
                        appletScopeManager.authResultCallback(
                            scopeRequest.requestScopeList.first().scope,
                            true
                        )
                        val recordConfig = RecordConfig().apply {
                            setSampleRate(sampleRate)
                            setAndroidAudioSource(androidAudioSource)
                            setRecordDir(homeActivity.mAppConfig.getMiniAppTempPathWithUserId(homeActivity))
                            setRecordFormat(type)
                            // Any channel count other than 1, such as 0 or 3, is treated as
                            // stereo.
                            if (channel == 1) {
                                setChannelConfig(AudioFormat.CHANNEL_IN_MONO)
                            } else {
                                setChannelConfig(AudioFormat.CHANNEL_IN_STEREO)
                            }
                            // Duration is capped at ten minutes: 900000 becomes 600000, while
                            // 30000 stays 30000.
                            setRecordTime(min(duration, 600000).toLong())
                        }
                        // Clears frame state left from a previous recording before new data
                        // arrives.
                        recordController.reset()
                        //设置录音状态回调
                        RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                            override fun onStateChange(state: RecordHelper.RecordState?) {
                                if (state == RecordHelper.RecordState.RECORDING) {
                                    // Only the RECORDING state marks the recorder as in use; any
                                    // other state, such as a pause, releases that mark.
                                    homeActivity.notifyUsingRecord(usingId)
                                } else {
                                    homeActivity.cancelUsing(usingId)
                                }
                                if (state == RecordHelper.RecordState.FINISH) {
                                    // On FINISH a final call with null data and the last flag set
                                    // lets the controller flush what it holds; frameSize is in
                                    // kilobytes, so 4 gives 4096 bytes.
                                    recordController.onFrame(
                                        null,
                                        frameSize * 1024,
                                        true
                                    )
                                }
                            }

                            // Errors release the in-use mark and reach the applet as onError with
                            // code 10001.
                            override fun onError(error: String?) {
                                homeActivity.cancelUsing(usingId)
                                val data = JsonObject().apply {
                                    this.addProperty("errCode", 10001)
                                    this.addProperty("errMsg", error)
                                }
                                dispatchEvent("onError", data)
                            }
                        })
                        //设置后才会回调
                        RecordHelper.getInstance().setRecordDataListener(object : RecordDataListener {
                            override fun onData(data: ByteArray?) {
                                // A frameSize of zero or less means the applet did not ask for
                                // frames, so raw data is dropped.
                                if (frameSize <= 0) {
                                    return
                                }
                                // Data arriving after FINISH is skipped so the flush sent from the
                                // state listener stays the last frame.
                                if (RecordHelper.getInstance().state != RecordHelper.RecordState.FINISH) {
                                    recordController.onFrame(
                                        data,
                                        frameSize * 1024,
                                        false
                                    )
                                }
                            }
                        })
                        RecordHelper.getInstance().setRecordResultListener(object : RecordResultListener {
                            override fun onResult(result: File, time: Long) {
                                val tempPath =
                                    "finfile://" + result.absolutePath.substringAfterLast("/")
                                val data = JsonObject().apply {
                                    this.addProperty("tempFilePath", tempPath)
                                    this.addProperty("duration", time)
                                    this.addProperty("fileSize", result.length())
                                }
                                dispatchEvent("onStop", data)
                            }
                        })
                        RecordHelper.getInstance()
                            .startRecord(
                                buildRecordFilePath(
                                    recordConfig.recordDir!!,
                                    recordConfig.format
                                ), recordConfig
                            )
                        // Success and onStart are sent as soon as startRecord returns, not when
                        // the state listener later reports RECORDING.
                        callback.onSuccess(JSONObject())
                        dispatchEvent("onStart", JsonObject())
                    }
                    .onDenied {
                        // A denied runtime permission is recorded against the scope and reported
                        // through unauthorized with the denial details.
                        appletScopeManager.authResultCallback(
                            scopeRequest.requestScopeList.first().scope,
                            false
                        )
                        unauthorized(callback, "start", it)
                    }
                    .onDisallowByApplet {
                        // When the applet's own configuration disallows the permission, the scope
                        // is marked refused and a different error helper answers.
                        appletScopeManager.authResultCallback(
                            scopeRequest.requestScopeList.first().scope,
                            false
                        )
                        disableAuthorized(callback, "start")
                    }
                    .go()
                return
            }
        }
        callback.onFail()
    }

    private fun buildRecordFilePath(recordDir: String, type: RecordConfig.RecordFormat): String? {
        // The directory is created when missing; if that fails the method logs and returns null
        // instead of a path.
        val fileName = if (FileUtils.createOrExistsDir(recordDir)) {
            // The timestamp only goes down to the second, so two starts within the same second
            // produce the same file name.
            val dateFormat = SimpleDateFormat(
                "yyyyMMdd_HH_mm_ss",
                Locale.SIMPLIFIED_CHINESE
            )
            String.format(
                Locale.getDefault(),
                "tmp_record_%s",
                FileUtils.getNowString(dateFormat)
            )
        } else {
            Log.w("RecordManagerPlugin", "文件夹创建失败：${recordDir}")
            return null
        }
        // The path is directory, slash, name, then the format's extension appended with no
        // separator of its own.
        return String.format(
            Locale.getDefault(),
            "%s/%s%s",
            recordDir,
            fileName,
            type.extension
        )
    }

    /**
     * Success is reported at once; the file details arrive later through the result listener as an
     * onStop event.
     */
    private fun stopRecording(callback: ICallback) {
        RecordHelper.getInstance().stopRecord()
        callback.onSuccess(JSONObject())
    }

    /**
     * Success and onResume are sent whatever state the recorder was in when resume was called.
     */
    private fun resumeRecording(callback: ICallback) {
        RecordHelper.getInstance().resumeRecord()
        callback.onSuccess(JSONObject())
        dispatchEvent("onResume", JsonObject())
    }

    /**
     * Like resume, success and onPause do not depend on the recorder's actual state.
     */
    private fun pauseRecording(callback: ICallback) {
        RecordHelper.getInstance().pauseRecord()
        callback.onSuccess(JSONObject())
        dispatchEvent("onPause", JsonObject())
    }

    /**
     * Each event is wrapped as an object with "method" and "data" fields and posted to the
     * "onRecorderManager" subscription.
     */
    private fun dispatchEvent(method: String, data: JsonObject) {
        val event = JsonObject().apply {
            this.addProperty("method", method)
            this.add("data", data)
        }
        homeActivity.serviceSubscribeCallbackHandlerCompat(
            "onRecorderManager",
            event.toString(),
            0,
            null
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recording still running stops with the applet, and the recorder lets go of the
        // listeners that hold its activity.
        RecordHelper.getInstance().stopRecord()
        RecordHelper.getInstance().setRecordStateListener(null)
        RecordHelper.getInstance().setRecordDataListener(null)
        RecordHelper.getInstance().setRecordResultListener(null)
        recordController.release()
        // Because the state listener was detached above, the in-use mark is released here
        // directly, as no FINISH callback will now reach this instance.
        homeActivity.cancelUsing(usingId)
    }
}
