/*
 * Covers the jump channel. `jumpSmallProgram` splits its url on "|" and launches the WeChat mini
 * program through `WeChatHost`, which records each launch. `jumpSmallaliPayProgram` opens an
 * alipays link when the Alipay package is installed and shows a toast otherwise. `jumpBigProgram`
 * is not implemented.
 */
package seldeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static seldeRel.WXSharePluginTest.args;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.evvilor.flutter_ahj_app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testutil.StartedApp;
import testutil.WeChatHost;

/** com.evvilor/wxJumpPlugin: a WeChat mini program launched through WeChat, an Alipay mini program through its link. */
public class WXJumpPluginTest extends StartedApp {
    static final String CHANNEL = "com.evvilor/wxJumpPlugin";

    @Test
    public void jumpSmallProgramLaunchesTheMiniProgramThatTheUrlNames() {
        WeChatHost wechat = WeChatHost.install(WeChatHost.FILE_PROVIDER_LEVEL);
        // The url has three "|"-separated parts; the second becomes the mini program's user name
        // and the third its path.
        Reply reply = call(CHANNEL, "jumpSmallProgram", args("url", "wx|gh_0a1b2c3d4e5f|pages/order/detail?id=88"));

        assertEquals(1, wechat.launches.size());
        String[] launch = wechat.launches.get(0);
        // The launch carries the app id from the string resource `wxAppid`, then the user name,
        // the path and "0".
        assertEquals(activity.getString(R.string.wxAppid), launch[0]);
        assertEquals("gh_0a1b2c3d4e5f", launch[1]);
        assertEquals("pages/order/detail?id=88", launch[2]);
        assertEquals("0", launch[3]);
        assertTrue(reply.answered);
        assertNull(reply.value);

        // A url with only two parts is answered with "261", and no launch is recorded.
        Reply twoParts = call(CHANNEL, "jumpSmallProgram", args("url", "wx|gh_0a1b2c3d4e5f"));
        assertEquals("261", twoParts.errorCode);
        assertEquals(1, wechat.launches.size());
    }

    @Test
    public void jumpSmallaliPayProgramOpensTheAlipayLinkWhenAlipayIsInstalledAndToastsOtherwise() {
        startApp();
        // The call is answered even when Alipay is missing; the only effect is the toast.
        assertTrue(call(CHANNEL, "jumpSmallaliPayProgram", args("url", "orderNo=A1&amt=9.90")).answered);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("请先安装支付宝应用，以便您可以正常使用此功能。", ShadowToast.getTextOfLatestToast());

        PackageInfo alipay = new PackageInfo();
        // Installing a package under this name is enough for the installed check to pass.
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(activity.getPackageManager()).installPackage(alipay);
        assertTrue(call(CHANNEL, "jumpSmallaliPayProgram", args("url", "orderNo=A1&amt=9.90")).answered);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri link = opened.getData();
        assertEquals("alipays://platformapi/startapp", link.getScheme() + "://" + link.getHost() + link.getPath());
        assertEquals("aqzjzx://", link.getQueryParameter("thirdPartSchema"));
        assertEquals("pages/orderDetail/orderDetail", link.getQueryParameter("page"));
        // The url is encoded twice: once inside "payinfo=" and once more as the "query" parameter.
        // So "orderNo=A1&amt=9.90" appears raw as "payinfo%3DorderNo%253DA1%2526amt%253D9.90". The
        // offset 7 is the length of "&query=".
        assertEquals("payinfo%3DorderNo%253DA1%2526amt%253D9.90",
                link.getEncodedQuery().substring(link.getEncodedQuery().indexOf("&query=") + 7));
        assertEquals("payinfo=orderNo%3DA1%26amt%3D9.90", link.getQueryParameter("query"));
        assertTrue(call(CHANNEL, "jumpBigProgram", args()).notImplemented);
    }
}
