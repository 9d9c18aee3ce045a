/*
 * Drives the checkPermission channel through a started app and answers the AndPermission screens
 * as a user would. check sends a list of permission names and returns the pending Reply.
 * userAnswers then finds the request screen the plugin started, grants or denies every permission
 * it asked for, and sets whether the system would offer the dialog again. The tests expect "1" for
 * granted or nothing to ask, "0" for a denial that can be asked again and "2" for one that cannot,
 * and openSetting to answer only when the settings page returns.
 */
package com.evvilor.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testutil.StartedApp;

/** The checkPermission channel: AndPermission's request screen plays the system's dialog. */
public class FlutterPermissionPluginTest extends StartedApp {
    private static final String CHANNEL = "com.evvilor.flutter_ahj_app/checkPermission";

    /**
     * Sends the names as the "permission" list argument; the returned Reply can still be
     * unanswered while a request screen waits for the user.
     */
    private Reply check(String... names) {
        Map<String, Object> args = new HashMap<>();
        args.put("permission", Arrays.asList(names));
        return call(CHANNEL, "checkPermission", args);
    }

    /** The user answers the system dialog that AndPermission's screens ask for; rationale: Android would offer the dialog again. */
    private List<String> userAnswers(boolean grant, boolean rationale) {
        PackageManager pm = activity.getPackageManager();
        // Takes the next started screen off the queue, so each userAnswers consumes one request
        // and needs a check that started one.
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), first.getComponent().getClassName());
        // The Android permission names that the plugin mapped from the channel's names, as handed
        // to AndPermission.
        String[] asked = first.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, first).create().get();
        if (shadowOf(screen).getLastRequestedPermission() == null) { // the rationale step: it starts the request screen
            screen = Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The permissions the plugin passed in must be exactly the ones that reach the system
        // dialog.
        assertEquals(Arrays.asList(asked), Arrays.asList(request.requestedPermissions));
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Granting in the shadow application too makes later checks see the permission as
            // held, as after a real grant.
            if (grant) shadowOf(activity.getApplication()).grantPermissions(asked[i]);
            // The rationale flag lets the plugin tell a denial that can be asked again ("0") from
            // one denied for good ("2").
            shadowOf(pm).setShouldShowRequestPermissionRationale(asked[i], rationale);
        }
        screen.onRequestPermissionsResult(request.requestCode, asked, results);
        return Arrays.asList(asked);
    }

    @Test
    public void grantedAnswers1() {
        // Camera is already held, so the check answers at once and starts no request screen.
        shadowOf(startApp().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("1", check("camera").value);

        // The microphone is not held, so the reply waits; it maps to RECORD_AUDIO alone.
        Reply asked = check("microphone");
        assertFalse(asked.answered);
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO), userAnswers(true, false));
        assertEquals("1", asked.value);
    }

    @Test
    public void anEmptyListOrOnlyUnknownNamesAnswers1() {
        // Neither call starts a request screen: with nothing known to ask, the plugin answers as
        // granted.
        assertEquals("1", check().value);
        assertEquals("1", check("no such permission").value);
    }

    @Test
    public void deniedAnswers0AndDeniedForGoodAnswers2() {
        // location asks for both coarse and fine location, and the unknown name is dropped from
        // the request.
        Reply denied = check("location", "no such permission");
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                userAnswers(false, true));
        assertEquals("0", denied.value);

        // The first denial left the rationale flag set; denying again with the flag cleared
        // answers "2".
        Reply again = check("location"); // the rationale step comes first now
        userAnswers(false, false);
        assertEquals("2", again.value);
    }

    @Test
    public void openSettingOpensTheAppsSettingsPageAndOnReturnAnswersTheCheck() {
        // storage covers read and write external storage, which the user grants below on the
        // settings page.
        Reply denied = check("camera", "storage");
        userAnswers(false, false);
        assertEquals("2", denied.value);

        // openSetting opens the app's own details page for a result with request code 1111 and
        // holds its reply until that page returns.
        Reply setting = call(CHANNEL, "openSetting", null);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(page);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), page.intent.getDataString());
        assertEquals(1111, page.requestCode);
        assertFalse(setting.answered);

        // the user grants them on the settings page and comes back
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The settings page sets no result, so it returns with cancel; the reply still answers "1"
        // once all three permissions are held.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals("1", setting.value);
    }

    @Test
    public void openSettingWithNoCheckBeforeAnswersOnReturn() {
        // With no earlier check to repeat, returning from the settings page still answers "1".
        Reply setting = call(CHANNEL, "openSetting", null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("1", setting.value);
    }
}
