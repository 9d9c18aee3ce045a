/*
 * Tests setEnableDebug. Switching debug mode stores the flag per appId in DebugModeStore, shows a
 * toast and finishes the applet activity after a delay. Asking for the value already stored only
 * answers ok. A host-wide debug setting, passed as openApplet's second argument, refuses the
 * switch with an errMsg, and a missing appId gets a bare "fail".
 */
package applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvonix.lib.applet.api.debug.SetEnableDebugApi;
import com.syvonix.lib.applet.ext.debug.DebugModeStore;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SetEnableDebugApiTest extends AppletRuntime {
    /**
     * A fresh API is built for each call, so anything carried from one call to the next must come
     * from DebugModeStore.
     */
    private Answer setEnableDebug(FinAppHomeActivity activity, boolean enable) throws Exception {
        SetEnableDebugApi api = new SetEnableDebugApi(activity, activity.getAppContext());
        Answer answer = new Answer(activity);
        api.invoke("setEnableDebug", new JSONObject().put("enableDebug", enable), answer);
        return answer;
    }

    @Test
    public void enablingStoresTheFlagToastsAndFinishesTheApplet_theSameValueAgainOnlyAnswersOk() throws Exception {
        FinAppHomeActivity activity = openApplet("app1", null);
        Answer answer = setEnableDebug(activity, true);

        assertTrue(new DebugModeStore(activity, "app1").isEnabled());
        assertEquals("已启用调试模式", ShadowToast.getTextOfLatestToast());
        // The activity finishes 1500 ms after the switch: at 1400 ms it is still open, and 100 ms
        // later it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        // A switch that finishes the applet sends no answer at all.
        assertTrue(answer.answers.isEmpty());

        FinAppHomeActivity again = openApplet("app1", null);
        Answer same = setEnableDebug(again, true);
        assertEquals("setEnableDebug:ok", same.success.getString("errMsg"));
        // Still one toast: setting true again, when it is already stored, shows nothing and does
        // not finish the activity even after 2000 ms.
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(again.isFinishing());

        setEnableDebug(again, false);
        // This reads through the first activity with the same appId, so the flag is keyed by appId
        // rather than by the activity it was written through.
        assertFalse(new DebugModeStore(activity, "app1").isEnabled());
        assertEquals("已关闭调试模式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHostsGlobalDebugModeOrAMissingAppIdRefusesTheSwitch() throws Exception {
        // With the host's global mode enabled or forbidden, the errMsg names which of the two it
        // is.
        Answer enabled = setEnableDebug(openApplet("app1", "appletDebugModeEnable"), true);
        assertEquals("setEnableDebug:fail App has enabled global debug, setEnableDebug is invalid", enabled.errMsg());

        Answer forbidden = setEnableDebug(openApplet("app1", "appletDebugModeForbidden"), true);
        assertEquals("setEnableDebug:fail App has forbidden global debug, setEnableDebug is invalid", forbidden.errMsg());

        Answer noAppId = setEnableDebug(openApplet(null, null), true);
        // Without an appId the first answer is the bare "fail" string, with no errMsg prefix.
        assertEquals("fail", noAppId.answers.get(0));

        // None of the refused calls stored the flag or showed a toast.
        assertFalse(new DebugModeStore(openApplet("app1", null), "app1").isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
