package com.galvinor.flutter_ahj_appweke

import aesEncode.AesEncodePlugin
import com.evvilor.flutter_ahj_app.FlutterEngineHolder
import evsaVan.wxzhibo.WXZhiBoPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Takes the engine that TheApplication started and cached, and registers the channel plugins on it.
 */
class MainActivity: FlutterActivity() {
    override fun getCachedEngineId(): String = FlutterEngineHolder.getEngineId()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        AesEncodePlugin.registerWith(flutterEngine, this)
        WXZhiBoPlugin.registerWith(flutterEngine, this)
    }
}
