/*
 * Starts the app and checks that it runs on the cached Flutter engine, then sends one call on each
 * plugin channel. Calls with missing or invalid arguments must answer their channel's error code.
 * The calls that open screens must each start the expected activity. assertStarted takes the next
 * started intent, so each such call is checked before the next one is sent.
 */
package com.galvinor.flutter_ahj_appweke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.evvilor.flutter_ahj_app.FlutterEngineHolder;
import com.evvilor.location.LocationActivity;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import base.TheApplication;
import evsaVan.wxzhibo.ALiWXZhiBoActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import testutil.StartedApp;

public class AppStartTest extends StartedApp {
    @Test
    public void startsOnTheCachedEngineWithEveryChannelPluginAnswering() {
        // The application that Robolectric created is TheApplication, and it has set its static
        // instance to itself.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApplication);
        assertSame(RuntimeEnvironment.getApplication(), TheApplication.instance);

        startApp();
        // The activity uses the engine cached under FlutterEngineHolder's id rather than making
        // one of its own.
        assertSame(FlutterEngineCache.getInstance().get(FlutterEngineHolder.getEngineId()), activity.getFlutterEngine());
        assertTrue(activity.getFlutterEngine().getDartExecutor().isExecutingDart());

        // Any non-empty output passes; the exact value is not checked.
        assertFalse(((String) call("xinAnLi", "passwordAes", "secret").value).isEmpty());
        assertEquals("1", call("com.evvilor.flutter_ahj_app/checkPermission", "checkPermission", args("permission", Collections.emptyList())).value);
        assertEquals("231", call("com.evvilor/OpenFilePlugin", "open_file", args()).errorCode);
        assertEquals("251", call("com.evvilor/wxSharePlugin", "wxShareUrl", args()).errorCode);
        assertEquals("261", call("com.evvilor/wxJumpPlugin", "jumpSmallProgram", args("url", "a")).errorCode);
        assertEquals("271", call("com.evvilor/mPaasPlugin", "jumpTomPaas", args("data", "not a list")).errorCode);
        assertEquals("error", call("com.ehs2.photo_select", "addWatermark", args("filePath", "/no/such.jpg")).errorCode);

        call("com.evvilor.flutter_ahj_app/ChoiceLocationUtils", "choice_location", args("address", "上海"));
        assertStarted(LocationActivity.class);
        call("com.evvilor/livePlayPlugin", "livePlay", args("zhiboID", "101"));
        assertStarted(ALiWXZhiBoActivity.class);
        // With the camera already granted, startScan starts the scanner directly instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("com.anpingyun.myapp.qr_code", "startScan", null);
        assertStarted(CaptureActivity.class);
    }

    private void assertStarted(Class<?> screen) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /**
     * Builds a map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
