/*
 * Checks `jumpTomPaas` on its channel. Well-typed arguments get no reply and start no activity,
 * while a "data" value that is not a list is answered with error code "271".
 */
package meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static seldeRel.WXSharePluginTest.args;

import org.junit.Test;

import java.util.Arrays;

import testutil.StartedApp;

/** com.evvilor/mPaasPlugin: jumpTomPaas reads its arguments and does nothing more, as the first commit has it. */
public class ZhiFuBaoXCXPluginTest extends StartedApp {
    static final String CHANNEL = "com.evvilor/mPaasPlugin";

    @Test
    public void jumpTomPaasReadsItsArgumentsAndAnswersOnlyWhenTheyAreOfTheWrongKind() {
        Reply reply = call(CHANNEL, "jumpTomPaas", args("url", "https://m.example/app", "page", "index", "sid", "s1",
                "data", Arrays.asList("a", "b")));
        assertFalse(reply.answered);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same call with "data" as a String instead of a List; only the error code of the
        // reply is checked.
        Reply wrongKind = call(CHANNEL, "jumpTomPaas", args("url", "https://m.example/app", "data", "not a list"));
        assertEquals("271", wrongKind.errorCode);
    }
}
