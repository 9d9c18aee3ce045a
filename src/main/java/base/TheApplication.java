/*
 * Application subclass that stores itself in a static field on creation, then initialises
 * FinAppClient and FlutterEngineHolder with itself.
 */
package base;

import android.content.Context;

import com.baidu.mapapi.base.BmfMapApplication;
import com.evvilor.flutter_ahj_app.FlutterEngineHolder;
import com.syvonix.lib.applet.client.FinAppClient;

public class TheApplication extends BmfMapApplication {

    public static TheApplication instance;

    @Override
    public void onCreate() {
        // Runs first so the base map application initialises before this class's setup.
        super.onCreate();
        instance = this;
        FinAppClient.INSTANCE.isFinAppProcess(this);
        FlutterEngineHolder.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
