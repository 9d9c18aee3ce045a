package com.syvonix.mop.plugins.apis.media

import android.util.Base64
import com.google.gson.JsonObject
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.ByteArrayOutputStream

/**
 * Cuts the recorded audio into frames of the size the applet asked (recorderManager's frameSize)
 * and sends each to the applet as an "onFrameRecorded" event of "onRecorderManager":
 * {frameBuffer: the bytes in Base64, isLastFrame}. The last call sends what is left, marked last.
 */
class RecordController(private val homeActivity: FinAppHomeActivity) {
    private val pending = ByteArrayOutputStream()
    private var released = false

    @Synchronized
    fun onFrame(data: ByteArray?, frameSize: Long, isLastFrame: Boolean) {
        if (released || frameSize <= 0) {
            return
        }
        data?.let { pending.write(it, 0, it.size) }
        val bytes = pending.toByteArray()
        val size = frameSize.toInt()
        var start = 0
        // A full frame at the end of the last call is the last frame itself.
        while (bytes.size - start > size || (!isLastFrame && bytes.size - start == size)) {
            send(bytes.copyOfRange(start, start + size), false)
            start += size
        }
        pending.reset()
        if (isLastFrame) {
            send(bytes.copyOfRange(start, bytes.size), true)
        } else {
            pending.write(bytes, start, bytes.size - start)
        }
    }

    @Synchronized
    fun reset() {
        pending.reset()
        released = false
    }

    @Synchronized
    fun release() {
        pending.reset()
        released = true
    }

    private fun send(frame: ByteArray, isLastFrame: Boolean) {
        val data = JsonObject().apply {
            addProperty("frameBuffer", Base64.encodeToString(frame, Base64.NO_WRAP))
            addProperty("isLastFrame", isLastFrame)
        }
        val event = JsonObject().apply {
            addProperty("method", "onFrameRecorded")
            add("data", data)
        }
        homeActivity.serviceSubscribeCallbackHandlerCompat("onRecorderManager", event.toString(), 0, null)
    }
}
