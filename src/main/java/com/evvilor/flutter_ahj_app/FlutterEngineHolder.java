/*
 * Creates one FlutterEngine, starts its default Dart entrypoint and stores it in
 * FlutterEngineCache under a fixed id, so later code can attach to the running engine through
 * getEngineId instead of building a new one.
 */
package com.evvilor.flutter_ahj_app;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineHolder {
    private static final String ENGINE_ID = "main_engine";

    public static void init(Context context) {
        // 防止重复创建
        if (FlutterEngineCache.getInstance().get(ENGINE_ID) != null) {
            return;
        }

        // 创建FlutterEngine
        FlutterEngine flutterEngine = new FlutterEngine(context.getApplicationContext());

        // 启动Dart入口
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
        );

        // 缓存引擎
        FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine);
    }

    public static String getEngineId() {
        return ENGINE_ID;
    }
}
