/*
 * Tests WXEntryActivity, the activity WeChat opens with its response. The test packs a response
 * into a Bundle, sends it through the WeChat SDK's MMessageActV2 channel to this app, and then
 * builds the activity from the intent that was started. For a share response the toast text
 * follows errCode (success, user cancel or failure). Other response types toast nothing, and in
 * each case shown the activity finishes.
 */
package com.evvilor.flutter_ahj_app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.evvilor.flutter_ahj_app.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WXEntryActivity, opened by WeChat with its answer to a share: the toast that tells the user how it went. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatsShareAnswerShowsWhetherTheShareWentThrough() {
        assertEquals("分享成功", toastFor(share(BaseResp.ErrCode.ERR_OK)));
        assertEquals("取消分享", toastFor(share(BaseResp.ErrCode.ERR_USER_CANCEL)));
        assertEquals("分享失败", toastFor(share(BaseResp.ErrCode.ERR_SENT_FAILED)));
        assertNull("answers to other requests show nothing", toastFor(new WXLaunchMiniProgram.Resp()));
    }

    /**
     * Builds a share response with the given errCode; the transaction field only gives it a value.
     */
    private static BaseResp share(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = "text1700000000000";
        return resp;
    }

    /** WeChat sends the answer to the app's entry activity through the SDK's channel; the toast it shows, or null. */
    private static String toastFor(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle answer = new Bundle();
        // toBundle writes the response's fields; wx_token_key and the sendresp content carrying
        // the app's wxAppid are added, and the channel delivers all of it to targetPkgName.
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + app.getString(R.string.wxAppid);
        args.bundle = answer;
        MMessageActV2.send(app, args);

        // The channel starts an activity rather than creating one; Robolectric records the intent,
        // and the test builds the activity from it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), opened.getComponent().getClassName());
        // Counting toasts before and after separates a new toast from one left by an earlier
        // response in the same test.
        int toasts = ShadowToast.shownToastCount();
        // setup() runs the activity's creation, where it handles the response, and it finishes
        // itself for each response tried.
        assertTrue("it closes", Robolectric.buildActivity(WXEntryActivity.class, opened).setup().get().isFinishing());
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }
}
