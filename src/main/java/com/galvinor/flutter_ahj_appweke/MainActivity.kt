package com.galvinor.flutter_ahj_appweke

import aesEncode.AesEncodePlugin
import com.example.qr_code.QrCodePlugin
import com.evvilor.flutter_ahj_app.FlutterEngineHolder
import evsaVan.wxzhibo.WXZhiBoPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.imgselector.FlutterNativeImgPlugin
import meltafen.ZhiFuBaoXCXPlugin
import seldeRel.WXJumpPlugin
import seldeRel.WXSharePlugin

/**
 * Takes the engine that TheApplication started and cached, and registers the channel plugins on it.
 */
class MainActivity: FlutterActivity() {
    override fun getCachedEngineId(): String = FlutterEngineHolder.getEngineId()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        AesEncodePlugin.registerWith(flutterEngine, this)
        FlutterNativeImgPlugin.registerWith(flutterEngine, this)
        flutterEngine.plugins.add(QrCodePlugin())
        WXSharePlugin.registerWith(flutterEngine, this)
        WXJumpPlugin.registerWith(flutterEngine, this)
        ZhiFuBaoXCXPlugin.registerWith(flutterEngine, this)
        WXZhiBoPlugin.registerWith(flutterEngine, this)
    }
}
