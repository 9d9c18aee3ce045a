/*
 * Flutter method-channel handler that opens the live player screen. registerWith creates the
 * channel on the engine's Dart executor and installs a handler bound to the given Activity. On a
 * livePlay call it copies the call's string arguments into an Intent and starts
 * ALiWXZhiBoActivity. Only livePlay is handled.
 */
package evsaVan.wxzhibo;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class WXZhiBoPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    private Activity activity;
    public static final String CHANNEL = "com.evvilor/livePlayPlugin";
    /**
     * Static, so a later registerWith replaces the channel set by an earlier one.
     */
    static MethodChannel channe;
    /**
     * Public and static, so the Result of the latest livePlay call is reachable from other
     * classes; each new call overwrites it.
     */
    public static MethodChannel.Result result;
    public WXZhiBoPlugin(Activity activity){
        this.activity = activity;
    }
    private ALiWXZhiBoActivity aLiZhiBoActivity;
    /**
     * Does nothing; the channel is set up only through registerWith, which supplies the Activity.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    }

    public static void registerWith(FlutterEngine  flutterEngine, Activity activity) {
        channe = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        WXZhiBoPlugin instance = new WXZhiBoPlugin(activity);
        channe.setMethodCallHandler(instance );
    }
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method.equals("livePlay")) {
                //获取参数
                aLiZhiBoActivity=new ALiWXZhiBoActivity();
                WXZhiBoPlugin.result = result;
                // call.argument returns null for a missing key, and that null goes into the Intent
                // as is.
                String path = call.argument("url");
                String name = call.argument("name");
                String desc = call.argument("desc");
                String zhiboID = call.argument("zhiboID");
                String userPhoto = call.argument("userPhoto");
                String type = call.argument("type");
                String number = call.argument("number");
                String userName = call.argument("userName");
                String speaker = call.argument("speaker");
                String userToken = call.argument("userToken");
                String videoType = call.argument("videoType");
                String baseUrl = call.argument("baseUrl");
                String ownNickName = call.argument("ownNickName");
                Intent it = new Intent(activity, ALiWXZhiBoActivity.class);
                it.putExtra("path", path);
                it.putExtra("name", name);
                it.putExtra("desc", desc);
                it.putExtra("zhiboID", zhiboID);
                it.putExtra("userPhoto", userPhoto);
                it.putExtra("type", type);
                it.putExtra("number", number);
                it.putExtra("userName", userName);
                it.putExtra("speaker", speaker);
                it.putExtra("videoType", videoType);
                // The userToken argument is stored under the extra name zhuJiangPerson, so the
                // player screen must read it by that key.
                it.putExtra("zhuJiangPerson", userToken);
                it.putExtra("baseUrl", baseUrl);
                it.putExtra("ownNickName", ownNickName);
                //跳转界面
                activity.startActivity(it);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or starting the Intent, such as
            // ActivityNotFoundException, answers Flutter with error code 281.
            result.error("281", "打开直播失败", null);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }
}
