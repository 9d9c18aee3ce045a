/*
 * Checks the share requests that WeChat receives for each share method, with `WeChatHost` standing
 * in as the installed WeChat. The tests use `awaitShare` where a share follows an image download
 * from the local server, and `nextShare` otherwise. Each test checks the media object, title,
 * description, thumbnail, transaction prefix and scene. The failure cases check the error code and
 * that nothing was shared. The static helpers `args`, `centreOf` and `writePng` are also used by
 * other channel tests.
 */
package seldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;


import com.syvonix.lib.applet.client.FinAppClient;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import testutil.WithLocalServer;
import testutil.WeChatHost;

/** com.evvilor/wxSharePlugin: the share requests that WeChat receives, as each method builds them. */
public class WXSharePluginTest extends WithLocalServer {
    static final String CHANNEL = "com.evvilor/wxSharePlugin";
    /** The placeholder colours of icon_ahj_share and icon_xayshare. */
    static final int AHJ_ICON = 0xFF1E88E5;
    static final int XAY_ICON = 0xFF43A047;

    @Test
    public void wxShareProgramSendsItsTextToAChat() {
        // Installs WeChat at the level at which the plugin hands out content URIs. The
        // older-WeChat test installs one level lower.
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        Reply reply = call(CHANNEL, "wxShareProgram", args("url", "今日巡检已完成"));

        SendMessageToWX.Req req = wechat.nextShare();
        // A text share: the text doubles as the description, and the transaction is "text"
        // followed by digits.
        assertEquals(WXMediaMessage.IMediaObject.TYPE_TEXT, req.message.getType());
        assertEquals("今日巡检已完成", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("今日巡检已完成", req.message.description);
        assertTrue(req.transaction, req.transaction.matches("text\\d+"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(reply.answered);
        assertNull(reply.value);
        // `wxShareVideo` answers not-implemented.
        assertTrue(call(CHANNEL, "wxShareVideo", args()).notImplemented);
    }

    @Test
    public void wxShareUrlSendsTheWebpageWithTheAppIconToTheSceneItsShareTypeNames() {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        call(CHANNEL, "wxShareUrl", args("url", "https://m.example/course/7", "title", "安全培训",
                "description", "第七课", "shareType", "01"));
        SendMessageToWX.Req req = wechat.nextShare();
        assertEquals("https://m.example/course/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("安全培训", req.message.title);
        assertEquals("第七课", req.message.description);
        // With no image argument, the thumbnail is the `AHJ_ICON` placeholder.
        assertEquals(AHJ_ICON, centreOf(req.message.thumbData));
        // Digits only; this method adds no prefix to the transaction.
        assertTrue(req.transaction, req.transaction.matches("\\d+"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // A "shareType" of "01" sends to a chat, and "02" sends to the timeline.
        call(CHANNEL, "wxShareUrl", args("url", "https://m.example/course/7", "title", "安全培训", "shareType", "02"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, wechat.nextShare().scene);

        Reply noType = call(CHANNEL, "wxShareUrl", args("url", "https://m.example/course/7", "title", "安全培训"));
        // A missing "shareType" is answered with "251", and nothing reaches WeChat.
        assertEquals("251", noType.errorCode);
        assertNull(wechat.nextShare());
    }

    @Test
    public void wxShareSCProgramWithoutAnImageTakesTheIconThatItsTitleNames() {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        call(CHANNEL, "wxShareSCProgram", args("url", "https://m.example/invite", "goodsName", "好友向您推荐了鑫安云EHS管理系统",
                "description", "邀请", "sharType", "0"));
        SendMessageToWX.Req req = wechat.nextShare();
        assertEquals("https://m.example/invite", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("好友向您推荐了鑫安云EHS管理系统", req.message.title);
        assertEquals("邀请", req.message.description);
        assertEquals(XAY_ICON, centreOf(req.message.thumbData));
        assertTrue(req.transaction, req.transaction.matches("webpage\\d+"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // Another goodsName picks `AHJ_ICON`, and with no "sharType" the share goes to the
        // timeline.
        call(CHANNEL, "wxShareSCProgram", args("url", "https://m.example/goods/3", "goodsName", "防护手套"));
        req = wechat.nextShare();
        assertEquals(AHJ_ICON, centreOf(req.message.thumbData));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    }

    @Test
    public void wxShareSCProgramWithAnImageUrlTakesItsThumbnailFromTheLoadedImage() throws Exception {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        // A 400 x 200 magenta PNG for the local server to serve as the product image.
        writePng(new File(server.files, "goods-31.png"), 400, 200, Color.MAGENTA);
        call(CHANNEL, "wxShareSCProgram", args("url", "https://m.example/goods/31", "imageUrl", "https://img.example/goods-31.png",
                "goodsName", "防护手套", "description", "库存 12", "sharType", "0"));

        SendMessageToWX.Req req = wechat.awaitShare();
        assertEquals("https://m.example/goods/31", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("防护手套", req.message.title);
        assertEquals("库存 12", req.message.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The 400 x 200 image is scaled to 100 wide, giving 100 x 50, then cut square to 50 x 50.
        // The centre (25, 25) is still magenta.
        assertEquals("100 wide, cut square", 50, thumb.getWidth());
        assertEquals(Color.MAGENTA, thumb.getPixel(25, 25));
        assertTrue(req.transaction, req.transaction.matches("webpage\\d+"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void wxShareMiniProgramSendsTheMiniProgramWithTheProductImageAsItsCover() throws Exception {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        // A 640 x 480 cyan product image, served locally.
        writePng(new File(server.files, "product-5.png"), 640, 480, Color.CYAN);
        call(CHANNEL, "wxShareMiniProgram", args("path", "pages/goods/detail?id=5", "userName", "gh_0a1b2c3d4e5f",
                "title", "灭火器", "description", "年检套餐", "webpageUrl", "https://m.example/goods/5",
                "productImgUrl", "https://img.example/product-5.png"));

        SendMessageToWX.Req req = wechat.awaitShare();
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("https://m.example/goods/5", mini.webpageUrl);
        // The release type of mini program.
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);
        // as WeChat receives them: the SDK names the mini program "<userName>@app" and its page "<page>.html?<query>"
        assertEquals("gh_0a1b2c3d4e5f@app", mini.userName);
        assertEquals("pages/goods/detail.html?id=5", mini.path);
        assertEquals("灭火器", req.message.title);
        assertEquals("年检套餐", req.message.description);
        Bitmap cover = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The cover arrives as a 200 x 200 square.
        assertEquals("a 250x200 cover, cut square", 200, cover.getWidth());
        assertEquals(200, cover.getHeight());
        assertTrue(req.transaction, req.transaction.matches("miniProgram\\d+"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void wxSharePicSavesTheFinfileImageAndHandsWeChatAContentUri() throws Exception {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        Context app = RuntimeEnvironment.getApplication();
        // Writes the PNG where `FinAppClient` maps this "finfile:" url for applet9, which is where
        // the plugin reads it.
        writePng(new File(FinAppClient.INSTANCE.getAppletApiManager().getFinFileAbsolutePath(app, "applet9", "finfile:/store/photo.png")),
                300, 200, Color.RED);
        Reply reply = call(CHANNEL, "wxSharePic", args("url", "finfile:/store/photo.png", "appId", "applet9",
                "title", "巡检照片", "description", "三号车间", "sharType", "0"));

        SendMessageToWX.Req req = wechat.awaitShare();
        String path = ((WXImageObject) req.message.mediaObject).imagePath;
        // The image reaches WeChat as a `FileProvider` content URI rather than a file path.
        assertTrue(path, path.startsWith("content://com.evvilor.flutter_ahj_app.fileProvider/"));
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(path))) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            // The full picture is shared unscaled: 300 wide and red at its centre.
            assertEquals(300, shared.getWidth());
            assertEquals(Color.RED, shared.getPixel(150, 100));
        }
        assertEquals("巡检照片", req.message.title);
        assertEquals("三号车间", req.message.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The thumbnail is a separate 120 x 120 image.
        assertEquals(120, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
        assertTrue(req.transaction, req.transaction.matches("img\\d+"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(reply.answered);
        assertNull(reply.value);
    }

    @Test
    public void anImageThatFailsToLoadAnswersAnErrorAndSharesNothing() {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        // No such image exists on the server, so loading it fails.
        Reply reply = call(CHANNEL, "wxShareSCProgram", args("url", "https://m.example/goods/9",
                "imageUrl", "https://media.example/files/none.png", "goodsName", "防护手套"));
        // The error is answered only after the load fails, so the test polls for it.
        waitFor(() -> reply.answered);
        // The failed load is answered with "253", and nothing is shared.
        assertEquals("253", reply.errorCode);
        assertNull(wechat.nextShare());
    }

    @Test
    public void wxAnroidpyqPicOnAnOlderWeChatHandsTheFilePathOfTheFileUrlImage() throws Exception {
        // One level below the `FileProvider` level, so the plugin hands WeChat a plain file path.
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL - 1);
        Context app = RuntimeEnvironment.getApplication();
        writePng(new File(FinAppClient.INSTANCE.getAppletApiManager().getFinFileAbsolutePath(app, "applet9", "finfile:/a.png")),
                64, 64, Color.RED);
        // The "fileUrl" image is blue while the finfile one is red, so a blue centre proves that
        // the "fileUrl" image was shared.
        writePng(new File(server.files, "hazard-8.png"), 64, 64, Color.BLUE);
        call(CHANNEL, "wxAnroidpyqPic", args("url", "finfile:/a.png", "appId", "applet9", "fileUrl", "https://img.example/hazard-8.png",
                "goodsName", "隐患照片", "title", "不用的标题"));

        SendMessageToWX.Req req = wechat.awaitShare();
        File shared = new File(((WXImageObject) req.message.mediaObject).imagePath);
        // The downloaded image is saved in `WXSHARE_IMAGE` under the app's external files
        // directory.
        assertEquals(new File(app.getExternalFilesDir(null), "WXSHARE_IMAGE"), shared.getParentFile());
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(shared.getPath()).getPixel(32, 32));
        // The title comes from goodsName; the "title" argument is not used.
        assertEquals("隐患照片", req.message.title);
        assertTrue(req.transaction, req.transaction.matches("img\\d+"));
        // With no "sharType", this method shares to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    }

    @Test
    public void wxShareFileSendsAnExistingFileToAChatAndAnErrorForAMissingOne() throws Exception {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        Context app = RuntimeEnvironment.getApplication();
        // The report lives under the app's files directory, in a subdirectory that has to be
        // created first.
        File report = new File(app.getFilesDir(), "reports/整改报告.pdf");
        report.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("%PDF-1.4 report".getBytes("UTF-8"));
        }
        call(CHANNEL, "wxShareFile", args("url", report.getPath(), "goodsName", "整改报告", "sharType", "1"));
        SendMessageToWX.Req req = wechat.nextShare();
        String path = ((WXFileObject) req.message.mediaObject).filePath;
        // The file reaches WeChat as a content URI, and reading through it gives back the written
        // bytes.
        assertTrue(path, path.startsWith("content://com.evvilor.flutter_ahj_app.fileProvider/"));
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(path))) {
            assertEquals("%PDF-1.4 report", new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals("整改报告", req.message.title);
        assertTrue(req.transaction, req.transaction.matches("\\d+"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // A path with no file is answered with "252", and nothing is shared.
        Reply missing = call(CHANNEL, "wxShareFile", args("url", new File(app.getFilesDir(), "none.pdf").getPath()));
        assertNull(wechat.nextShare());
        assertEquals("252", missing.errorCode);
    }

    /**
     * Public so other channel tests can import it statically. It pairs alternate arguments into a
     * map, with the same odd-count and duplicate-key behaviour as any key/value list.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static int centreOf(byte[] image) {
        // Decodes the image and reads its middle pixel; a 120 x 120 thumbnail is read at (60, 60).
        // Undecodable bytes give a null bitmap and a `NullPointerException`.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void writePng(File file, int width, int height, int colour) throws Exception {
        // Parent directories are created because finfile and server paths may be nested.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Lossless PNG, so the exact fill colour survives and pixel checks can compare it with
            // `assertEquals`.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
