/*
 * Attaches this activity to a Flutter engine that is started and cached elsewhere, then registers
 * native channel plugins on it, most through static registerWith calls given the engine and this
 * activity. FlutterActivity asks getCachedEngineId before configureFlutterEngine runs, and only
 * after configuration is the permission plugin held for forwarding activity results.
 */
package com.galvinor.flutter_ahj_appweke

import aesEncode.AesEncodePlugin
import android.content.Intent
import com.evvilor.flutter_ahj_app.FlutterEngineHolder
import com.evvilor.location.ChoiceLocationPlugin
import com.evvilor.openFile.OpenFilePlugin
import com.evvilor.permission.FlutterPermissionPlugin
import com.example.qr_code.QrCodePlugin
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
    /**
     * Null until configureFlutterEngine stores what registerWith returns, so results that arrive
     * earlier are not forwarded.
     */
    private var permissionPlugin: FlutterPermissionPlugin? = null

    /**
     * FlutterActivity looks this id up in FlutterEngineCache and reuses that engine instead of
     * creating its own.
     */
    override fun getCachedEngineId(): String = FlutterEngineHolder.getEngineId()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        AesEncodePlugin.registerWith(flutterEngine, this)
        FlutterNativeImgPlugin.registerWith(flutterEngine, this)
        // Added through the engine's plugin registry, unlike the others, which receive the
        // activity directly.
        flutterEngine.plugins.add(QrCodePlugin())
        WXSharePlugin.registerWith(flutterEngine, this)
        WXJumpPlugin.registerWith(flutterEngine, this)
        ZhiFuBaoXCXPlugin.registerWith(flutterEngine, this)
        WXZhiBoPlugin.registerWith(flutterEngine, this)
        ChoiceLocationPlugin.registerWith(flutterEngine, this)
        OpenFilePlugin.registerWith(flutterEngine, this)
        permissionPlugin = FlutterPermissionPlugin.registerWith(flutterEngine, this)
    }

    /** FlutterPermissionPlugin is no FlutterPlugin: it gets the activity results here (the settings page, 1111). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionPlugin?.onActivityResult(requestCode, resultCode, data)
    }
}
