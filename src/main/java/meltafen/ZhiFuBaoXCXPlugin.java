/*
 * Connects a Flutter method channel to an Android activity. registerWith stores the engine, opens
 * the channel on the engine's Dart executor and installs a new instance as its handler, which also
 * stores the activity. onMethodCall dispatches by method name: "jumpTomPaas" reads url, page, sid
 * and data, and any other name is reported as not implemented. Engine, channel and activity are
 * static, so a later registration replaces the earlier ones.
 */
package meltafen;

import android.app.Activity;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public class ZhiFuBaoXCXPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    public static final String CHANNEL = "com.evvilor/mPaasPlugin";
    public static Activity activity;
    static MethodChannel channel;
    public static MethodChannel.Result result;
    public static FlutterEngine flutterEngine;


    public ZhiFuBaoXCXPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * 通道注册
     */
    public static void registerWith(FlutterEngine engine, Activity activity) {
        flutterEngine = engine;
        //主通道
        channel = new MethodChannel(engine.getDartExecutor(), CHANNEL);
        //插件初始化
        final ZhiFuBaoXCXPlugin instance = new ZhiFuBaoXCXPlugin(activity);
        // Calls on the channel reach this handler only after this line.
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        try {
            switch (call.method) {
                case "jumpTomPaas":
                    Log.e("ssssssssssssss","-------------------------------");
                    // A missing key gives null here, and a value of another type fails the cast,
                    // which the catch below answers as an error.
                    String url = call.argument("url");
                    String page = call.argument("page");
                    String serverId = call.argument("sid");
                    List data = call.argument("data");

                    break;
                default:
                    // Without this reply, the Dart caller would never learn that the name is
                    // unsupported.
                    reply.notImplemented();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in a handler is answered with error "271".
            reply.error("271", "参数错误", null);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
