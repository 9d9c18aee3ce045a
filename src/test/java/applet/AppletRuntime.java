/*
 * Base class for Robolectric tests of applet api plugins, standing in for both the runtime and the
 * user. A test opens an applet screen, hands each plugin call a fresh Answer and answers the scope
 * dialog. It then idles the main looper, or polls with waitFor while background work produces
 * results.
 */
package applet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the applet runtime's part: opens the applet's screen (FinAppHomeActivity) for an appId,
 * answers the api handlers' calls through an ICallback, opens the screens they ask for, and
 * collects the events sent to the applet's service. The user's part: the scope dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppletRuntime {
    /**
     * The debug-mode extra is put only when debugMode is non-null, so null means the activity sees
     * no such extra.
     */
    protected FinAppHomeActivity openApplet(String appId, String debugMode) {
        Intent intent = new Intent().putExtra(FinAppHomeActivity.EXTRA_APP_ID, appId);
        if (debugMode != null) {
            intent.putExtra(FinAppHomeActivity.EXTRA_APPLET_DEBUG_MODE, debugMode);
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    /** The user answers the scope dialog that is open. */
    protected static void answerScopeDialog(boolean allow) {
        // Takes the most recently shown dialog, so the scope dialog must be the latest one; if
        // none was shown, the test fails with this message.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no scope dialog", dialog);
        dialog.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the click posted to the main thread, such as the plugin's reaction
        // to the choice.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // There is a 20 second deadline. The condition is checked before each idle, so a condition
        // that is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling on each round delivers results that background threads posted to the main
            // thread, and the short sleep gives those threads time to run.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One api call's answers, as the runtime's bridge gets them. */
    protected static class Answer implements ICallback {
        final FinAppHomeActivity activity;
        /**
         * A synchronized list, so answers added on another thread and read by the test go through
         * one lock.
         */
        final List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        JSONObject success;
        JSONObject failure;
        boolean failed;
        boolean cancelled;
        Intent started;
        int requestCode;

        Answer(FinAppHomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(JSONObject result) {
            // Only the latest success is kept here, while answers holds every callback in order.
            success = result;
            answers.add(result);
        }

        @Override
        public void onFail(JSONObject result) {
            failed = true;
            failure = result;
            answers.add(result);
        }

        @Override
        public void onFail() {
            // The no-argument failure leaves failure null, so errMsg answers null and answers gets
            // the plain string fail.
            failed = true;
            answers.add("fail");
        }

        @Override
        public void onCancel() {
            cancelled = true;
            answers.add("cancel");
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            started = intent;
            this.requestCode = requestCode;
            // Forwarding to the activity lets Robolectric record the start, and started and
            // requestCode keep a copy for the test.
            activity.startActivityForResult(intent, requestCode);
        }

        String errMsg() {
            // optString answers an empty string when the failure has no errMsg.
            return failure == null ? null : failure.optString("errMsg");
        }
    }
}
