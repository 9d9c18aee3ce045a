/*
 * Connects a Flutter method channel to the native place picker. A "choice_location" call opens
 * LocationActivity with the given address, and the call's Result is kept in the static mResult so
 * LocationActivity can answer it later with the chosen place.
 */
package com.evvilor.location;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ChoiceLocationPlugin implements MethodChannel.MethodCallHandler {

    public static final String CHANNEL = "com.evvilor.flutter_ahj_app/ChoiceLocationUtils";
    /**
     * Static and overwritten by every incoming call, so only the latest call's Result can be
     * answered.
     */
    public static MethodChannel.Result mResult;
    private Activity activity;
    static MethodChannel channe;

    public ChoiceLocationPlugin(Activity activity) {
        this.activity = activity;
    }

    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        channe = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        ChoiceLocationPlugin plugin = new ChoiceLocationPlugin(activity);
        channe.setMethodCallHandler(plugin);

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            mResult = result;
            // The result is not answered here; it stays pending until LocationActivity sends the
            // place through mResult. Other method names get notImplemented.
            if (call.method.equals("choice_location")) {
                String address = call.argument("address");
                Intent intent = new Intent(activity, LocationActivity.class);
                intent.putExtra("address", address);
                activity.startActivity(intent);
            } else {
                result.notImplemented();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions come back to Dart as error "241" carrying the message text.
            result.error("241", e.getMessage(), null);
        }
    }


}
