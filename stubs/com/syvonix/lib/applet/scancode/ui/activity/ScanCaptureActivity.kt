// Stand-in for the applet runtime's scanner screen (com.syvonix.lib.applet.scancode.ui.activity;
// a host program that no registry serves). The camera is a device: the stand-in opens none, and
// decodes (with zxing) the frames handed to onPreviewFrame. The first code read is the screen's
// result, as the runtime gives it: "result" (the text) and "scanType" (the barcode format, such as
// QR_CODE); leaving the screen without one cancels.
package com.syvonix.lib.applet.scancode.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class ScanCaptureActivity : Activity() {
    /** Decodes one camera frame; true when it held a code (the screen then answers and closes). */
    fun onPreviewFrame(frame: Bitmap): Boolean {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))
        val code = try {
            MultiFormatReader().decode(bitmap)
        } catch (e: NotFoundException) {
            return false
        }
        setResult(RESULT_OK, Intent().putExtra("result", code.text).putExtra("scanType", code.barcodeFormat.name))
        finish()
        return true
    }
}
