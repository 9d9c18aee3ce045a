/*
 * Caches raw camera frames in one temp file and hands them out as URLs. start() opens the file in
 * append mode and starts a looper thread whose Handler becomes `handler`. pushFrame() posts each
 * frame to that handler; the writer thread caps its size, appends its bytes, and queues a Triple
 * of URL, width and height in `frames`. takeFrame() takes the oldest entry on its own thread and
 * sends it as a "cameraFrameListener" event on the UI thread. start() must come before
 * pushFrame(): pushes made while `handler` is still null are dropped, and stop() ends the thread
 * and deletes the file.
 */
package com.syvonix.lib.applet.media.camera

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import com.syvonix.lib.applet.api.CameraApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.ThreadUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread
import kotlin.math.min
import org.json.JSONObject

class CameraFrameCache(private val activity: FinAppHomeActivity, private val event: String) {
    /**
     * Each entry is (URL, reported width, reported height). The writer thread puts entries and
     * takeFrame() threads take them, so a blocking deque is used.
     */
    private val frames = LinkedBlockingDeque<Triple<String, Int, Int>>()
    private var cacheFile: File? = null
    /**
     * Written by start() and read on the writer thread when it appends a frame.
     */
    @Volatile
    private var outputStream: FileOutputStream? = null
    /**
     * Free bytes on the data partition, measured once per start(). Caching stops when the file
     * reaches half of this, e.g. 8 GB free gives a 4 GB cap.
     */
    private var availableBytes = 0L
    private var running = false
    /**
     * Set on the writer thread once its looper exists, so it is still null for a short time after
     * start() returns.
     */
    private var handler:Handler? = null

    fun isRunning() = running

    fun stop() {
        // arg1 = -1 is the stop signal: the writer thread closes its own stream and quits its
        // looper. It is a no-op if the thread has not yet set handler.
        handler?.obtainMessage()?.apply {
            arg1 = -1
        }?.sendToTarget()
        // Cleared here, not on the writer thread, so a start() that follows keeps its new handler.
        handler = null
        // Frames already queued on the handler before the stop message are still written, because
        // the looper handles messages in order.
        running = false
        // The cache file is deleted one second later on the main thread, not here, unless a
        // start() since then has made it anew.
        ThreadUtils.getMainHandler().postDelayed({
            if (!running) cacheFile?.delete()
        }, 1_000L)
    }

    @Throws(FileNotFoundException::class)
    fun start() {
        // A second start() while running would replace the stream and thread the running writer
        // uses, so it does nothing.
        if (running)
            return
        val tempFile = FinFileResourceUtil.getTempFinFile(activity, "cameraframe.tmp")
        // The file must start empty so that the first appended frame gets skip 0, which triggers
        // its immediate delivery.
        if (tempFile.exists()) {
            tempFile.delete()
        }
        // Append mode means each frame's offset is the file length before it was written.
        outputStream = FileOutputStream(tempFile, true)
        cacheFile = tempFile
        availableBytes = StatFs(Environment.getDataDirectory().absolutePath).availableBytes
        // Drops entries left from an earlier run, whose URLs point into the deleted file.
        frames.clear()
        startFrameThread()
        running = true
    }

    /**
     * Metadata goes in the Bundle and the bytes in obj. When `handler` is null, the safe-call
     * chain builds and sends no message.
     */
    fun pushFrame(rawFrame: ByteArray, width: Int, height: Int, devicePosition: String, frameSize: String) {
        handler?.obtainMessage()?.apply {
            obj = rawFrame
            data = Bundle().apply {
                putInt("width", width)
                putInt("height", height)
                putString("devicePosition", devicePosition)
                putString("frameSize", frameSize)
            }
        }?.sendToTarget()
    }

    /**
     * Polls up to 10 times, 200 ms apart (about 2 s), for an entry. take() then blocks this thread
     * with no limit if the deque is still empty.
     */
    fun takeFrame(callback: ICallback?) {
        thread {
            for (i in 0 until 10) {
                if (frames.isEmpty()) {
                    Thread.sleep(200L)
                } else {
                    break
                }
            }
            // take() removes the head, so frames come out oldest first.
            val frame = frames.take()
            val json = JSONObject().apply {
                put("url", frame.first)
                put("width", frame.second)
                put("height", frame.third)
            }
            sendEvent(json)
            activity.runOnUiThread {
                if (callback != null) {
                    // Only an uncompleted CameraFrameCallback is answered. Other callbacks and
                    // null, as passed by the writer thread, get nothing.
                    if (callback is CameraApi.CameraFrameCallback && !callback.isCompleted()) {
                        callback.onSuccess(apiOk("cameraFrameListenerRemove"))
                    }
                }
            }
        }
    }

    /**
     * Frame data and the cache-limit error both go out under the same event name.
     */
    private fun sendEvent(data: JSONObject) {
        activity.runOnUiThread {
            activity.subscribeHandler("cameraFrameListener", data.toString(), 0, null)
        }
    }

    private fun startFrameThread() {
        // The stream of this start: the thread's stop closes it, not one that a later start opened.
        val stream = outputStream
        thread {
            // The Handler below needs this thread's Looper. Looper.loop() then blocks until the
            // stop message quits it.
            Looper.prepare()
            Looper.myLooper()?.let {loop->
                handler = object : Handler(loop) {
                    override fun handleMessage(msg: Message) {
                        // Stop: close this thread's stream and end Looper.loop(). stop() has
                        // already cleared handler, so later pushes are dropped.
                        if (msg.arg1 == -1) {
                            stream?.close()
                            looper.quit()
                            return
                        }
                        // If obj is not a ByteArray, frame is null and nothing is written or
                        // queued, although the size checks still run.
                        val frame = msg.obj as? ByteArray
                        // A message missing either string is dropped.
                        val devicePosition = msg.data.getString("devicePosition") ?: return
                        val frameSize = msg.data.getString("frameSize") ?: return
                        val width = msg.data.getInt("width")
                        val height = msg.data.getInt("height")
                        val actualHeight:Int
                        val actualWidth:Int
                        // Caps each side separately. For example, 1920x1080 with "medium" gives
                        // width 640 and height 480, and 320x240 with "small" stays 320x240. Any
                        // other frameSize drops the frame.
                        when (frameSize) {
                            "small" -> {
                                actualHeight = min(height, 288)
                                actualWidth = min(width, 384)
                            }
                            "medium" -> {
                                actualHeight = min(height, 480)
                                actualWidth = min(width, 640)
                            }
                            "large" -> {
                                actualHeight = min(height, 720)
                                actualWidth = min(width, 960)
                            }
                            else -> return
                        }
                        // A missing cacheFile counts as length 0.
                        if ((cacheFile?.length() ?: 0L) < availableBytes / 2) {
                            frame?.let {frame->
                                outputStream?.write(frame)
                                outputStream?.flush()
                                cacheFile?.let { file ->
                                    val skip = file.length() - frame.size
                                    // the reported width/height are swapped relative to the raw frame
                                    frames.put(Triple(FinFileResourceUtil.createTempUrl(file, "skip" to skip.toString(), "length" to frame.size.toString(), "devicePosition" to devicePosition, "originWidth" to width.toString(), "originHeight" to height.toString(), "width" to actualHeight.toString(), "height" to actualWidth.toString(), "event" to event),
                                    actualHeight, actualWidth))
                                    // the first cached frame is delivered right away
                                    if (skip == 0L) {
                                        takeFrame(null)
                                    }
                                }
                            }
                        } else {
                            // Over the cap, the frame is neither written nor queued, and each
                            // further frame sends this error again.
                            val json = JSONObject().apply {
                                put("errMsg", "$event:fail frame cache is up to limit")
                            }
                            sendEvent(json)
                        }
                    }
                }
                Looper.loop()
            }
        }
    }
}
