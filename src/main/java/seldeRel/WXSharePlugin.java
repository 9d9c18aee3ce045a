/*
 * Bridges calls from Dart on a method channel to the WeChat open SDK. Each call builds one share
 * request (text, web page, image, file or mini program) and hands it to an IWXAPI created for that
 * call. Shares that need a picture first load it asynchronously with Glide into a
 * ShareImageTarget, which answers the Dart result later. Image and file shares may store a PNG in
 * an app folder and pass WeChat either a FileProvider content URI or a plain path. registerWith
 * must run, with an activity, before Dart calls arrive, because the constructor reads the app id
 * from that activity's resources.
 */
package seldeRel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evvilor.flutter_ahj_app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.syvonix.lib.applet.client.FinAppClient;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import utils.BitmapUtils;

/**
 * One handler per registerWith call. The activity is used for resources, Glide loads, file storage
 * and every WeChat API instance.
 */
public class WXSharePlugin  implements  MethodChannel.MethodCallHandler{
    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach this
     * handler.
     */
    public static final String CHANNEL = "com.evvilor/wxSharePlugin";
    /**
     * Read once from a string resource in the constructor, and passed to every createWXAPI call.
     */
    String appId;
    private Activity activity;
    /**
     * Holds only the most recently registered channel; each registerWith call replaces it.
     */
    static MethodChannel channe;

    /**
     * The activity must be non-null, since the app id is read from its resources right away.
     */
    public WXSharePlugin( Activity activity) {
        appId= activity.getString(R.string.wxAppid);
        this.activity = activity;
    }
    /**
     * Creates the channel on the engine's Dart executor and installs a fresh handler on it.
     */
    public static void registerWith(FlutterEngine flutterEngine,Activity activity) {
         channe = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        WXSharePlugin instance = new WXSharePlugin( activity);
         channe.setMethodCallHandler(instance);
    }
    /**
     * A share answers null once its request is handed to WeChat (after its image has loaded, where
     * one is loaded). A missing file, an image that fails to load, an image that cannot be written
     * or an exception answers an error; an unknown method answers notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only the synchronous part of each branch runs inside this try, so only that part can end
        // in the catch's "251" error. A null argument that gets dereferenced, such as url,
        // goodsName or shareType, ends there.
        try {
            // Sends the "url" argument as a plain text message, always to a chat session.
            if(call.method.equals("wxShareProgram")){
                //分享文本
                String text =call.argument("url");
                IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                WXTextObject textObject = new WXTextObject();
                textObject.text = text;
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObject;
                msg.description = text;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // buildTransaction prefixes the current millisecond count, so at millisecond 12345
                // this becomes "text12345".
                req.transaction = buildTransaction("text");
                req.message = msg;
                req.scene =  SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
                // Success means the request was handed to WeChat, not that the user finished
                // sharing.
                result.success(null);
            }else if(call.method.equals("wxShareUrl")){
                //分享Url
                String url =call.argument("url");
                String title =call.argument("title");
                String shareType =call.argument("shareType");
                String des =call.argument("description");
                IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.description =des;
                msg.title = title;
                // The thumbnail is a bundled drawable, which bmpToByteArray crops to a square,
                // encodes as WebP and recycles.
                Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_ahj_share);
                msg.thumbData = bmpToByteArray(bmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // This request uses the bare millisecond count, without buildTransaction's type
                // prefix.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // A shareType of "01" selects the chat session; any other value selects the
                // timeline. A null shareType throws here and ends in the catch.
                req.scene =  !shareType.equals("01")?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
                result.success(null);
            }else if(call.method.equals("wxShareSCProgram")){
                //分享网页
                final String path =call.argument("url");
                String imageUrl =call.argument("imageUrl");
                String goodsName = call.argument("goodsName");
                final String sharType =call.argument("sharType");
                String description =call.argument("description");
                // A null or empty imageUrl uses a bundled thumbnail and answers synchronously. The
                // return keeps control from reaching the Glide load below.
                if(TextUtils.isEmpty(imageUrl)){
                    IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                    WXWebpageObject webpageUrl = new WXWebpageObject();
                    webpageUrl.webpageUrl = path;
                    WXMediaMessage msg = new WXMediaMessage(webpageUrl);
                    msg.title = goodsName;
                    msg.description = description;
                    // A goodsName equal to this one fixed title picks a different bundled
                    // thumbnail. A null goodsName throws here and answers "251".
                    if(goodsName.equals("好友向您推荐了鑫安云EHS管理系统")){
                        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_xayshare);
                        msg.thumbData = bmpToByteArray(bmp, true);
                    }else{
                        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_ahj_share);
                        msg.thumbData = bmpToByteArray(bmp, true);
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // A sharType of "0" selects the chat session; any other value, null included,
                    // selects the timeline. "0".equals is written this way so a null never throws.
                    req.scene =  "0".equals(sharType)?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
                    api.sendReq(req);
                    result.success(null);
                    return;
                }
                // This callback runs later, after onMethodCall has returned, so exceptions inside
                // it never reach the outer catch. If the image fails to load, onLoadFailed answers
                // an error and nothing is shared.
                Glide.with(activity).asBitmap().load(imageUrl).into(new ShareImageTarget(result) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                        WXWebpageObject webpageUrl = new WXWebpageObject();
                        webpageUrl.webpageUrl = path;
                        WXMediaMessage msg = new WXMediaMessage(webpageUrl);
                        msg.title = goodsName;
                        msg.description = description;
                        // The loaded image is passed through BitmapUtils.compressByWidth with 100
                        // before bmpToByteArray crops and encodes it.
                        Bitmap bmp = BitmapUtils.compressByWidth(resource,100);
                        msg.thumbData = bmpToByteArray(bmp, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        // This is the same rule as the branch without an image, written negated:
                        // "0" selects the session and anything else selects the timeline.
                        req.scene =  !"0".equals(sharType)?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                        // Answers success unless onLoadFailed has already answered an error.
                        sent();
                    }
                });
            }else if(call.method.equals("wxSharePic")){
                //分享图片
                String url =call.argument("url");
                final String fileUrl =call.argument("fileUrl");
                // A null url throws here and answers "251". A "finfile:" url is turned into a
                // local absolute path by the applet API manager, using the call's "appId"
                // argument.
                if(url.startsWith("finfile:")){
                    String mappId = call.argument("appId");
                    url =  FinAppClient.INSTANCE.getAppletApiManager().getFinFileAbsolutePath(activity,mappId,url);
                }
                // A non-empty fileUrl wins over url, so the resolved finfile path is used only
                // when fileUrl is null or empty.
                String urlTmp= TextUtils.isEmpty(fileUrl)?url:fileUrl;
                String goodsName = call.argument("goodsName");
                // The "title" argument is used only when goodsName is null. An empty goodsName is
                // kept as the title.
                final String  title = null==goodsName?call.argument("title"):goodsName;
                final String description =call.argument("description");
                final String sharType =call.argument("sharType");
                Glide.with(activity).asBitmap().load(urlTmp).into(new ShareImageTarget(result) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                        WXImageObject imageObject = new WXImageObject();
                        
                        // 保存图片到私有目录并获取FileProvider URI
                        File shareDir = new File(activity.getExternalFilesDir(null), "WXSHARE_IMAGE");
                        if (!shareDir.exists()) {
                            shareDir.mkdirs();
                        }
                        
                        // 生成唯一文件名
                        String fileName = "image_" + 
                            new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + 
                            ".png";
                        File imageFile = new File(shareDir, fileName);
                        
                        // 保存bitmap
                        String filePath = imageFile.getAbsolutePath();
                        // The bitmap is written through BitmapUtils.saveBitmap, and the path is
                        // logged whatever the outcome.
                        BitmapUtils.saveBitmap(bitmap, filePath);
                        Log.i("WXSharePlugin", "wxSharePic 待分享图片: " + filePath);
                        
                        // 尝试获取FileProvider URI
                        if(checkVersionValid(activity) && checkAndroidNotBelowN()){
                            String uri = getFileUri(activity, imageFile);
                            if (!TextUtils.isEmpty(uri)) {
                                imageObject.setImagePath(uri);
                            } else {
                                // 如果获取失败，降级使用文件路径
                                imageObject.setImagePath(filePath);
                            }
                        } else {
                            // 微信版本不满足时直接使用文件路径
                            imageObject.setImagePath(filePath);
                        }
                        
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imageObject;
                        msg.title = title;
                        msg.description = description;
                        // Scaling to 120×120 first makes the thumbnail square, so bmpToByteArray's
                        // crop keeps the whole scaled image.
                        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        msg.thumbData = bmpToByteArray(bmp, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        // This second assignment is the one that takes effect, giving the prefixed
                        // form "img" plus the millisecond count.
                        req.transaction = buildTransaction("img");
                        // "0" sends the image to a chat session; any other sharType, null
                        // included, posts it to the timeline.
                        if("0".equals(sharType)){
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                        }else{
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        }
                        api.sendReq(req);
                        sent();
                    }
                });
            }else if(call.method.equals("wxAnroidpyqPic")){
                //分享到朋友圈或好友
                String url =call.argument("url");
                final String fileUrl =call.argument("fileUrl");
                if(url.startsWith("finfile:")){
                    String mappId = call.argument("appId");
                    url =  FinAppClient.INSTANCE.getAppletApiManager().getFinFileAbsolutePath(activity,mappId,url);
                }
                String urlTmp= TextUtils.isEmpty(fileUrl)?url:fileUrl;
                String goodsName = call.argument("goodsName");
                final String  title = null==goodsName?call.argument("title"):goodsName;
                final String description =call.argument("description");
                final String sharType =call.argument("sharType");
                Glide.with(activity).asBitmap().load(urlTmp).into(new ShareImageTarget(result) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                        WXImageObject imageObject = new WXImageObject();

                        // 保存图片到分享目录
                        File imageFile = saveBitmapToShareDir(bitmap, "image");
                        if (imageFile == null || !imageFile.exists()) {
                            Log.e("WXSharePlugin", "wxAnroidpyqPic 图片写入失败");
                            Toast.makeText(activity, "图片处理失败，请重试", Toast.LENGTH_SHORT).show();
                            // Answers "254" and marks the target as failed, so no later sent()
                            // answers. The return stops the share.
                            failed("254", "图片处理失败");
                            return;
                        }
                        String filePath = imageFile.getAbsolutePath();
                        Log.i("WXSharePlugin", "wxAnroidpyqPic 待分享图片: " + filePath);

                        if(checkVersionValid(activity) && checkAndroidNotBelowN()){
                            String uri = getFileUri(activity, imageFile);
                            // A null or empty URI falls back to the absolute path.
                            imageObject.setImagePath(!TextUtils.isEmpty(uri) ? uri : filePath);
                        } else {
                            // 微信版本不满足时直接使用文件路径
                            imageObject.setImagePath(filePath);
                        }
                        
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imageObject;
                        msg.title = title;
                        msg.description = description;
                        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        msg.thumbData = bmpToByteArray(bmp, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        req.transaction = buildTransaction("img");
                        if("0".equals(sharType)){
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                        }else{
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        }
                        api.sendReq(req);
                        sent();
                    }
                });
            }else if(call.method.equals("wxShareFile")){
                String url =call.argument("url");
                String fileUrl =call.argument("url");
                String goodsName = call.argument("goodsName");
                String description =call.argument("description");
                String sharType =call.argument("sharType");
                IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                WXFileObject fileObj = new WXFileObject();
                // The path must name an existing local file; if it is missing, this answers error
                // "252" without sharing.
                File file = new File(url);
                if(!file.exists()){
                    result.error("252", "文件不存在", null);
                    return;
                }
                // Uses the same rule as the image shares: a content URI when WeChat's API level
                // qualifies and the URI can be made, otherwise the path.
                if(checkVersionValid(activity) && checkAndroidNotBelowN()){
                    String uri = getFileUri(activity, file);
                    fileObj.setFilePath(!TextUtils.isEmpty(uri) ? uri : url);
                } else {
                    // 微信版本不满足时直接使用文件路径
                    fileObj.setFilePath(url);
                }
                // Only the title is set on this message; it is taken from goodsName.
                WXMediaMessage msg = new WXMediaMessage(fileObj);
                msg.title = goodsName;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
                result.success(null);
            }else if(call.method.equals("wxShareMiniProgram")){
                String path =call.argument("path");
                String userName =call.argument("userName");
                String titleName =call.argument("title");
                String description =call.argument("description");
                String webpageUrl =call.argument("webpageUrl");
                String productImgUrl =call.argument("productImgUrl");
                // The product image is loaded before anything is sent; a failed load answers "253"
                // and sends no request.
                Glide.with(activity).asBitmap().load(productImgUrl).into(new ShareImageTarget(result) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                        miniProgramObj.webpageUrl = webpageUrl;
                        // The request always targets the release build of the mini program named
                        // by userName.
                        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                        miniProgramObj.userName = userName;
                        miniProgramObj.path = path;
                        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
                        msg.title = titleName;
                        msg.description = description;

                        // If BitmapUtils.drawWXMiniBitmap returns null, the request is sent
                        // without thumbData.
                        Bitmap bmp = BitmapUtils.drawWXMiniBitmap(bitmap);
                        if(bmp != null){
                            msg.thumbData = bmpToByteArray(bmp, true);
                        }

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("miniProgram");
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                        sent();
                    }
                });
            }else{
                // Any method name not matched above is answered as not implemented.
                result.notImplemented();
            }
        }catch (Exception e){
            e.printStackTrace();
            result.error("251", "分享失败", null);
        }
    }

    /**
     * The target of a share's image: an image that fails to load answers error "253". Glide begins
     * a failed load again when the network returns, so only the first outcome answers; a load that
     * succeeds after a failure shares unanswered.
     */
    private abstract static class ShareImageTarget extends SimpleTarget<Bitmap> {
        /**
         * The reply for one channel call. A Flutter Result may be answered at most once.
         */
        private final MethodChannel.Result result;
        /**
         * Set after the first error has been answered; from then on neither sent() nor failed()
         * answers again.
         */
        private boolean failed;

        ShareImageTarget(MethodChannel.Result result) {
            this.result = result;
        }

        /** The request is handed to WeChat. */
        void sent() {
            if (!failed) {
                result.success(null);
            }
        }

        /**
         * Answers only on the first failure. Setting the flag afterwards keeps repeated failures
         * from replying twice.
         */
        void failed(String code, String message) {
            if (!failed) {
                result.error(code, message, null);
            }
            failed = true;
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            failed("253", "图片加载失败");
        }
    }

    /**
     * Returns true unconditionally, so callers' checks depend on checkVersionValid alone.
     */
    public  boolean checkAndroidNotBelowN() {
        return true;
    }
    /**
     * 获取文件的FileProvider URI
     * @param context 上下文
     * @param file 文件对象
     * @return 文件URI字符串，失败返回null
     */
    public String getFileUri(Context context, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        
        try {
            // 使用FileProvider获取URI
            String authority = context.getPackageName() + ".fileProvider";
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            
            // 授予微信应用读取URI的权限
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        } catch (Exception e) {
            Log.e("WXSharePlugin", "getUriForFile 失败: " + file.getAbsolutePath(), e);
            return null;
        }
    }
    
    /**
     * 保存Bitmap到分享目录
     */
    private File saveBitmapToShareDir(Bitmap bitmap, String suffix) {
        if (bitmap == null) {
            return null;
        }
        try {
            File shareDir = new File(activity.getExternalFilesDir(null), "WXSHARE_IMAGE");
            if (!shareDir.exists()) {
                shareDir.mkdirs();
            }
            String fileName = suffix + "_" +
                    new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".png";
            File imageFile = new File(shareDir, fileName);
            FileOutputStream fos = new FileOutputStream(imageFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            return imageFile;
        } catch (Exception e) {
            Log.e("WXSharePlugin", "分享图片写入失败", e);
            return null;
        }
    }

    /**
     * True when the support API level reported by WeChat is at least the constant below; the image
     * and file shares use this to decide whether to send a content URI.
     */
    public boolean checkVersionValid(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
        int supportApi = api.getWXAppSupportAPI();
        return supportApi >= 654314752; // 微信是否支持文件分享校验
    }

    /**
     * A null bitmap gives an empty array. The square side is the shorter edge, cut from the
     * top-left corner: a 200×120 image keeps its left 120×120. The source is recycled when
     * needRecycle is set and the crop is a separate bitmap. The crop is encoded as WebP at quality
     * 100 and then recycled; any exception during encoding gives an empty array.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        if (bmp == null) {
            Log.e("bmpToByteArray", "Bitmap 不能为空");
            return new byte[0];
        }
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int bmpSiz = Math.min(bmpWidth, bmpHeight); // 确保裁剪尺寸不越界
        // 裁剪为正方形
        Bitmap centerCrop = Bitmap.createBitmap(bmp, 0, 0, bmpSiz, bmpSiz);
        // createBitmap可能直接返回原图，此时不能提前回收
        if (needRecycle && centerCrop != bmp && !bmp.isRecycled()) {
            bmp.recycle();
        }
        ByteArrayOutputStream output = null;
        byte[] result;
        try {
            output = new ByteArrayOutputStream();
            centerCrop.compress(Bitmap.CompressFormat.WEBP, 100, output);
            result = output.toByteArray();
            output.close();
            if (!centerCrop.isRecycled()) {
                centerCrop.recycle();
            }
        } catch (Exception e) {
            Log.e("bmpToByteArray", "处理 Bitmap 时出错", e);
            return new byte[0];
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    Log.e("bmpToByteArray", "关闭 ByteArrayOutputStream 时出错", e);
                }
            }
        }
        return result;
    }
    /**
     * Returns the type followed by the current milliseconds, so "img" at 12345 gives "img12345"; a
     * null type gives just the milliseconds. Two calls with the same type in the same millisecond
     * give equal ids.
     */
    private String buildTransaction(final String type) {
        return (type == null)?String.valueOf(System.currentTimeMillis()):(type + System.currentTimeMillis());
    }
}
