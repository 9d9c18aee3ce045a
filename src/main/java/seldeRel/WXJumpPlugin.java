/*
 * Bridges a Flutter method channel to native launches: a WeChat mini program through the WeChat
 * open SDK, or an Alipay page through an alipays URI. registerWith builds the channel on the
 * engine's Dart executor and installs one handler, which the constructor fills with the WeChat app
 * id from resources. onMethodCall dispatches on the method name, reads the "url" argument, and
 * answers success with null, notImplemented, or the error raised in its catch block.
 */
package seldeRel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.evvilor.flutter_ahj_app.R;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class WXJumpPlugin  implements MethodChannel.MethodCallHandler {
    String appId;
    public static  final String CHANNEL="com.evvilor/wxJumpPlugin";
    private Activity activity;
    private Context mContext;
     /**
      * Static, so each registerWith call replaces the channel kept here.
      */
     static MethodChannel channe;
    public  WXJumpPlugin(Activity mactivity){
        appId=mactivity.getString(R.string.wxAppid); //应用在微信开放平台上的AppID
        activity=mactivity;
        mContext=mactivity.getApplicationContext();
    }

    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        channe = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        WXJumpPlugin newinstance=new WXJumpPlugin(activity);

        channe.setMethodCallHandler(newinstance);
    }
    //判断是否安装支付宝
    public boolean isAlipayInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // When the package is absent this call throws rather than returning null, so the catch
            // below is what yields false.
            PackageInfo packageInfo =packageManager.getPackageInfo("com.eg.android.AlipayGphone",PackageManager.GET_ACTIVITIES);
            if(packageInfo != null)
                return true;
            else
                return false;

        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
       try{
                    if(call.method.equals("jumpSmallProgram")) {


                        String url = call.argument("url");


                        // split takes a regex, so the pipe is escaped; for "a|b|c" index 1 gives
                        // "b" and index 2 gives "c", and index 0 is never read.
                        String[] split = url.split("\\|");

                        // A new API object is created on every call, bound to the app id read in
                        // the constructor.
                        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);

                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = split[1]; // 填小程序原始id
                        req.path = split[2];                  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                        // Always opens the release build of the mini program.
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                        api.sendReq(req);
                        result.success(null);



                    }else if(call.method.equals("jumpSmallaliPayProgram")){
                        String url = call.argument("url");


                         // Encoded twice with only RFC 3986 unreserved characters kept: "a=1"
                         // becomes "a%3D1", then "payinfo=a%3D1" becomes "payinfo%3Da%253D1", so
                         // it travels intact as one query value.
                         String payInfo=Uri.encode("payinfo="+Uri.encode(url,"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~"),"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~");
                        // Uri.encode escapes ':' and '/', so the scheme is sent as
                        // "aqzjzx%3A%2F%2F".
                        String url2="alipays://platformapi/startapp?appId=YOUR_ALIPAY_APP_ID&page=pages/orderDetail/orderDetail&thirdPartSchema="+Uri.encode("aqzjzx://")+"&query="+payInfo;



                        Uri uri= Uri.parse(url2);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        // Alipay is checked before starting the intent; otherwise a toast is
                        // shown. Either way the call then answers null.
                        if(isAlipayInstalled(mContext)){
                            activity.startActivity(intent);
                        }else {

                            Toast.makeText(activity, "请先安装支付宝应用，以便您可以正常使用此功能。", Toast.LENGTH_LONG).show();

                        }
                        result.success(null);

                    }else if(call.method.equals("liveNumber")) {
                      // 暂未处理
                  }else {
                      // Any method name not matched above.
                      result.notImplemented();
                  }



    }  catch (Exception e) {
        // A null url or fewer than three parts throws, and the call then answers error "261".
        e.printStackTrace();
        result.error("261", "跳转失败", null);
    }}

}
