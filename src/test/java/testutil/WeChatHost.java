package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * WeChat, a host app, as the WeChat SDK meets it on a phone: the package com.tencent.mm, signed with
 * WeChat's certificate (which the SDK checks) and telling its open-SDK level in its meta-data; its
 * entry activity, which the SDK starts with each share request; and its provider, which the SDK
 * queries to launch a mini program.
 */
public class WeChatHost {
    public static final String PACKAGE = "com.tencent.mm";
    /** The open-SDK level from which the app hands WeChat content URIs instead of file paths. */
    public static final int FILE_PROVIDER_LEVEL = 654314752;
    private static final String ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";

    /** The selection arguments of each mini-program launch the SDK asked for. */
    public final List<String[]> launches = new ArrayList<>();

    public static WeChatHost install(int openSdkLevel) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature(certificate())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkLevel);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        WeChatHost host = new WeChatHost();
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.tencent.mm.sdk.comm.provider";
        Robolectric.buildContentProvider(CommProvider.class).create(provider).get().host = host;
        return host;
    }

    /** WeChat's signing certificate, as the SDK knows it. */
    private static String certificate() {
        try {
            Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The next share request that reached WeChat's entry activity, read as WeChat reads it; null if none. */
    public SendMessageToWX.Req nextShare() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && PACKAGE.equals(started.getComponent().getPackageName())
                    && ENTRY.equals(started.getComponent().getClassName())) {
                return new SendMessageToWX.Req(started.getExtras());
            }
        }
        return null;
    }

    /** The next share request, waited for (bounded) while images load in the background and post back to the main thread. */
    public SendMessageToWX.Req awaitShare() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            SendMessageToWX.Req req = nextShare();
            if (req != null) {
                return req;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no share request reached WeChat");
    }

    /** WeChat's com.tencent.mm.sdk.comm.provider: takes mini-program launches, answers nothing else. */
    public static class CommProvider extends ContentProvider {
        WeChatHost host;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if ("launchWXMiniprogram".equals(uri.getLastPathSegment())) {
                host.launches.add(selectionArgs);
                return new MatrixCursor(new String[]{"result"});
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
