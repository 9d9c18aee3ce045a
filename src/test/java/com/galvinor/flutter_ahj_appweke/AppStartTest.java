package com.galvinor.flutter_ahj_appweke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvilor.flutter_ahj_app.FlutterEngineHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import base.TheApplication;
import io.flutter.embedding.engine.FlutterEngineCache;
import testutil.StartedApp;

public class AppStartTest extends StartedApp {
    @Test
    public void startsOnTheCachedEngineWithItsPluginsRegistered() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApplication);
        assertSame(RuntimeEnvironment.getApplication(), TheApplication.instance);

        startApp();
        assertSame(FlutterEngineCache.getInstance().get(FlutterEngineHolder.getEngineId()), activity.getFlutterEngine());
        assertTrue(activity.getFlutterEngine().getDartExecutor().isExecutingDart());

        Reply aes = call("xinAnLi", "passwordAes", "secret");
        assertFalse(((String) aes.value).isEmpty());
    }

    @Test
    public void aCallOnAChannelNobodyRegisteredIsNotImplemented() {
        assertTrue(call("no.such/channel", "x", null).notImplemented);
        assertEquals(true, call("xinAnLi", "unknown", null).notImplemented);
    }
}
