package testutil;

import android.os.Looper;

import org.junit.Before;

import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as in StartedApp, with the local server (stubs/localserver) answering for the
 * app's hosts; pom.xml's setting (hosts file, trust store) points them at it.
 */
public abstract class WithLocalServer extends StartedApp {
    protected LocalServer server;

    @Before
    public void startLocalServer() throws Exception {
        server = LocalServer.start();
    }

    /** Runs the main looper until the condition holds (the network answers on other threads), at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
