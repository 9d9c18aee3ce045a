/*
 * Opens the live course screen through the livePlay channel call and checks what it shows and does
 * with the course data, chat and orders that the local server serves. startCourse sends the call,
 * checks the started intent and builds the screen; openCourse also waits until the course details
 * have arrived and lets a frame pass. Each course id picks a case: 101 upcoming and free, 102
 * bookable for a price, 201 live, 301 finished and paid, 302 ended, and 999 unknown. closeScreen
 * destroys the screen after each test.
 */
package evsaVan.wxzhibo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvilor.flutter_ahj_app.R;
import com.netease.neliveplayer.sdk.NELivePlayer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import payPakage.wxH5Play.WXH5PlayActivity;
import testutil.WithLocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live course screen, opened by the livePlay call on com.evvilor/livePlayPlugin as Dart sends
 * it; the course data, chat and orders are the local server's (stubs/localserver/LiveApi).
 */
public class LivePlayTest extends WithLocalServer {
    /**
     * The livePlay reply, answered only when the screen closes.
     */
    private Reply reply;
    private ALiWXZhiBoActivity screen;
    /**
     * Kept so that tests can drive configuration changes and closeScreen can destroy the screen.
     */
    private ActivityController<ALiWXZhiBoActivity> screenController;

    /** livePlay as the app's Dart side sends it, then the screen that it started. */
    private ALiWXZhiBoActivity openCourse(String id, String token) {
        startCourse(id, token);
        // The details arrive asynchronously from the local server, so the test polls until the
        // bean is set.
        waitFor(() -> screen.wxZhiBoDetailBean != null);
        // a frame passes, as on a device: the pager lays out its pages
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private void startCourse(String id, String token) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", "");
        args.put("name", "直播");
        args.put("desc", "课程简介");
        args.put("zhiboID", id);
        args.put("userName", "讲师");
        args.put("userToken", token);
        args.put("videoType", "1");
        args.put("baseUrl", "https://api.example");
        args.put("ownNickName", "我");
        reply = call(WXZhiBoPlugin.CHANNEL, "livePlay", args);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ALiWXZhiBoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getStringExtra("zhiboID"));
        // setup takes the screen through create, start and resume, as the system would after the
        // start.
        screenController = Robolectric.buildActivity(ALiWXZhiBoActivity.class, started).setup();
        screen = screenController.get();
    }

    /** Closes the screen, which stops its refresh timer. */
    @After
    public void closeScreen() {
        // Skipped when no screen was opened or the test has already destroyed it.
        if (screenController != null && !screen.isDestroyed()) screenController.destroy();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void upcomingFreeCourseShowsItsPageAndBooks() {
        openCourse("101", "token-zhang");
        // The reservation count loads after the details, so the test waits for it before reading
        // the page.
        waitFor(() -> text(R.id.xuexirenshu).endsWith("人已预约"));

        assertEquals("新安全生产法要点解读", text(R.id.actv_name));
        assertEquals("王建国", text(R.id.zhiboren));
        assertEquals("注册安全工程师，从事安全培训十二年", text(R.id.actv_zhibo_number));
        assertEquals("所属机构：安环学院", text(R.id.actv_name1));
        // The course description HTML reaches the WebView through loadDataWithBaseURL.
        assertEquals("<p>逐条讲解新安全生产法的主要变化。</p>",
                shadowOf((WebView) view(R.id.webview)).getLastLoadDataWithBaseURL().data);
        assertEquals("1人已预约", text(R.id.xuexirenshu));
        assertEquals("预告", text(R.id.tv_yugao_time));
        assertEquals("2027-01-15 19:30", text(R.id.tv_yugao_time1));
        // An upcoming course shows its cover image and hides the chat tab.
        assertEquals(View.VISIBLE, view(R.id.iv_bg).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_liaotian).getVisibility());
        assertEquals("预约", text(R.id.btn_zhifu_text1));

        view(R.id.btn_zhifu).performClick();
        // The button changes only after the server answers the booking, hence the wait.
        waitFor(() -> text(R.id.btn_zhifu_text1).equals("已预约"));
        assertFalse("livePlay is answered when the screen closes", reply.answered);
    }

    @Test
    public void liveCourseChatSendsAndShowsTheServersMessages() {
        openCourse("201", "token-li");
        // A live course shows the chat tab in place of the buy button and plays its rtmp stream at
        // once.
        assertEquals(View.VISIBLE, view(R.id.tv_liaotian).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_zhifu).getVisibility());
        assertEquals("rtmp://live.example/app/201", screen.livePlayer.getDataSource());
        assertTrue(screen.livePlayer.isPlaying());

        view(R.id.tv_liaotian).performClick();
        // Switching to the chat page inflates it, so the main looper is idled before its views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = screen.findViewById(R.id.rv);
        assertNotNull("the chat page is shown", rv);
        EditText input = screen.findViewById(R.id.aet_send);

        ShadowToast.reset();
        // A message of spaces only is refused with a toast and nothing is sent.
        input.setText("   ");
        view(R.id.actv_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());

        input.setText(" 收到，开始做票证 ");
        view(R.id.actv_send).performClick();
        // The list fills once the server's messages come back, so a count of one shows that the
        // blank send added nothing.
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals("the empty message was not sent", 1, rv.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());
        // The list makes its rows only on a layout pass, so it is measured and laid out by hand at
        // 1080 × 1200.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1200);
        View row = rv.getChildAt(0);
        assertEquals("李安全员:", ((TextView) row.findViewById(R.id.et_name)).getText().toString());
        // The sent text is shown trimmed of its surrounding spaces.
        assertEquals("收到，开始做票证", ((TextView) row.findViewById(R.id.et_desc)).getText().toString());
    }

    @Test
    public void doubleTapOnThePlayerPausesAndPlaysAgain() {
        openCourse("201", "token-chen");
        View player = view(R.id.rlyt);
        // Two taps in a row form a double tap, which pauses the player, and the play-state icon
        // switches to the play image.
        tap(player);
        tap(player);
        assertFalse(screen.livePlayer.isPlaying());
        assertEquals(R.mipmap.alivc_playstate_play, shadowOf(view(R.id.iv_play_state).getBackground()).getCreatedFromResId());
        tap(player);
        tap(player);
        assertTrue(screen.livePlayer.isPlaying());

        // one tap alone, once the double-tap time has passed, shows the controls (the screen's
        // 4 s refresh, on a real-time Timer, hides them again: stopped so that it can't race)
        screen.cancelTimeAccount();
        tap(player);
        // The single tap is not acted on at once, because the screen first waits out the
        // double-tap window, so the controls are still hidden here.
        assertEquals(View.GONE, view(R.id.llyt_show_model).getVisibility());
        // 400 ms is past the platform's 300 ms double-tap timeout, so the pending single tap now
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, view(R.id.llyt_show_model).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rlyt_back).getVisibility());
    }

    @Test
    public void aCourseThatCannotBeLoadedSaysSoAndStopsLoading() {
        startCourse("999", "token-li");
        waitFor(() -> "获取直播数据失败".equals(ShadowToast.getTextOfLatestToast()));
        // The progress view's id comes from a different R class than the rest of the screen's
        // views.
        assertEquals(View.GONE, view(com.syvonix.mop.R.id.progress).getVisibility());
    }

    @Test
    public void retryAfterANetworkErrorPlaysOnTheSameSurfaceWithOneChatPage() throws Exception {
        openCourse("201", "token-li");
        ViewPager pager = screen.findViewById(R.id.view_page);
        // Video and chat make two pages before the error.
        assertEquals(2, pager.getAdapter().getCount());
        // the stream breaks: the player (the device's part) reports a network error
        NELivePlayer broken = screen.livePlayer;
        // The listener is private to NELivePlayer, so reflection reaches the one that the screen
        // registered and raises the error as the player would.
        Field onError = NELivePlayer.class.getDeclaredField("onErrorListener");
        onError.setAccessible(true);
        ((NELivePlayer.OnErrorListener) onError.get(broken)).onError(broken, -1001, 0);
        assertEquals(View.VISIBLE, view(R.id.wx_tishi).getVisibility());

        // Retry builds a new player, and the test waits until it plays.
        view(R.id.tv_chongshi).performClick();
        waitFor(() -> screen.livePlayer.isPlaying());
        Field display = NELivePlayer.class.getDeclaredField("display");
        display.setAccessible(true);
        // The new player draws on the same SurfaceView holder as the old one.
        assertSame(((SurfaceView) view(R.id.sfv)).getHolder(), display.get(screen.livePlayer));
        assertEquals(View.GONE, view(R.id.wx_tishi).getVisibility());
        // There are still two pages: a retry adds no second chat page.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void turningToLandscapeAndBackKeepsThePlayersHeight() {
        openCourse("201", "token-chen");
        View player = view(R.id.rlyt);
        int height = player.getLayoutParams().height;
        // The portrait height is 220 dp in pixels; at density 2.0 that is 440.
        assertEquals(Math.round(220 * screen.getResources().getDisplayMetrics().density), height);
        RuntimeEnvironment.setQualifiers("+land");
        screenController.configurationChange();
        // In landscape the player fills its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        RuntimeEnvironment.setQualifiers("+port");
        screenController.configurationChange();
        // Back in portrait, the player returns to its exact earlier height.
        assertEquals(height, player.getLayoutParams().height);
    }

    private static void tap(View v) {
        // Both events share one down time and point, with the up 50 ms later, so two calls in a
        // row fall inside the double-tap window.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
    }

    @Test
    public void finishedPaidCoursePaysByWeChatH5AndAlipayAnswersUnpaid() {
        openCourse("301", "token-zhang");
        // A finished course plays its recorded file instead of a stream.
        assertEquals("the finished course plays its recording",
                "https://media.example/files/record-301.mp4", screen.livePlayer.getDataSource());
        assertEquals("购买 ￥29.90", text(R.id.btn_zhifu_text1));
        // The original price, shown beside the sale price on the button.
        assertEquals("59.00", text(R.id.tv_yuanjia));
        assertEquals(View.VISIBLE, view(R.id.actv_time).getVisibility());

        // WeChat: check, create, payment, then the H5 page of the order
        view(R.id.btn_zhifu).performClick();
        // The pay button opens a sheet of payment choices as a dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.llyt_weixin).performClick();
        // Choosing WeChat closes the sheet before the order is made.
        assertFalse(sheet.isShowing());
        Intent[] h5 = new Intent[1];
        // The H5 page starts only after those server calls finish, so the test polls; the
        // one-element array carries the intent out of the lambda.
        waitFor(() -> (h5[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(WXH5PlayActivity.class.getName(), h5[0].getComponent().getClassName());
        String payUrl = h5[0].getStringExtra("payUrl");
        assertTrue(payUrl, payUrl.startsWith("https://api.example/pay/h5?orderNo=LV"));
        // The page loads payUrl into its WebView, which findWebView finds by searching the page's
        // view tree.
        WXH5PlayActivity page = Robolectric.buildActivity(WXH5PlayActivity.class, h5[0]).setup().get();
        assertEquals(payUrl, shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl());

        // Alipay: the real PayTask, which nothing here pays (its own time guard wants 3 s between pays)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Cleared so that the wait below sees only the toast from this attempt.
        ShadowToast.reset();
        view(R.id.btn_zhifu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llyt_zfb).performClick();
        // Nothing completes this payment, so the screen reports failure with a toast.
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        // the user leaves the H5 page (it sets no result): the screen re-reads the course, and as
        // nothing was paid, it is still to buy
        ((TextView) view(R.id.btn_zhifu_text1)).setText("");
        page.finish();
        // RESULT_CANCELED with no data, which is what a page that sets no result returns.
        shadowOf(screen).receiveResult(h5[0], Activity.RESULT_CANCELED, null);
        waitFor(() -> !text(R.id.btn_zhifu_text1).isEmpty());
        assertEquals("购买 ￥29.90", text(R.id.btn_zhifu_text1));
    }

    /**
     * Searches the view tree depth first and returns the first WebView it finds, or null.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void backAnswersFreshDataAndCloses() {
        openCourse("302", "token-zhang");
        // An ended course says so with a toast when it opens.
        assertEquals("该直播已结束", ShadowToast.getTextOfLatestToast());
        assertFalse(reply.answered);

        view(R.id.rlyt_back).performClick();
        // The back button answers livePlay with "FRESHDATA", closes the screen and releases the
        // player.
        assertEquals("FRESHDATA", reply.value);
        assertTrue(screen.isFinishing());
        assertNull(screen.livePlayer);
    }

    @Test
    public void shareHandsWeChatAWebpageRequestForTheCourse() throws Exception {
        // WeChat, the host app: installed with the signature that the SDK checks for
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) sig.get(null))};
        // The app is started first, since the package manager is reached through the started
        // activity.
        startApp();
        shadowOf(activity.getPackageManager()).installPackage(wechat);

        openCourse("102", "token-li");
        // This course is bookable for a price, and the button shows it.
        assertEquals("预约  ￥19.90", text(R.id.btn_zhifu_text1));
        view(R.id.rlyt_fenxiang).performClick();

        // Sharing starts an activity in the WeChat package that carries the request in its extras.
        Intent toWeChat = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilding the request from those extras reads back exactly what was sent.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        // The course is shared into a chat session, with its title and share link.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("有限空间作业安全", req.message.title);
        assertEquals("http://share.example/#/?type=3&id=102", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }
}
