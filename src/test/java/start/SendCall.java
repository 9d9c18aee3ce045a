package start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;
import testutil.StartedApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: starts the app (TheApplication, MainActivity) under Robolectric and sends
 * one channel call as Dart would, printing the reply. Run only by name:
 * mvn -B -q test -Dtest=SendCall -Dchannel=xinAnLi -Dmethod=passwordAes -Dargs='"secret"'
 * With -Dserver=true it first starts the local server (stubs/localserver) for the app's hosts;
 * with -Dscreen=... it starts a screen from its intent instead of sending a call (see startScreen).
 */
public class SendCall extends StartedApp {
    @Test
    public void send() throws Exception {
        if (Boolean.getBoolean("server")) {
            LocalServer server = LocalServer.start();
            System.out.println("local server: " + System.getProperty("local.server.ip", "127.0.0.1")
                    + ":443, files served from " + server.files.getAbsolutePath());
            if (System.getProperty("channel") == null && System.getProperty("screen") == null) {
                System.out.println("serving until stopped (Ctrl-C)");
                Thread.sleep(Long.MAX_VALUE);
            }
        }
        if (System.getProperty("screen") != null) {
            startScreen();
            return;
        }
        String json = System.getProperty("args", "null");
        Object arguments = fromJson(new JSONTokener(json).nextValue());
        startApp();
        Reply reply = call(System.getProperty("channel"), System.getProperty("method"), arguments);
        System.out.println("reply: " + reply);
    }

    /**
     * -Dscreen=CLASS -Dextras='{JSON}' -Dclick=id1,id2: starts the screen from its intent, taps each
     * view named in turn, running the app for -Dwait seconds (default 5) after each tap, and prints
     * what the screen shows as it changes, its toasts and the activities it starts.
     */
    @SuppressWarnings("unchecked")
    private void startScreen() throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(System.getProperty("screen"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        Object extras = fromJson(new JSONTokener(System.getProperty("extras", "{}")).nextValue());
        for (Map.Entry<String, Object> e : ((Map<String, Object>) extras).entrySet()) {
            intent.putExtra(e.getKey(), String.valueOf(e.getValue()));
        }
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        String shown = show(a, null);
        long waitMs = Long.getLong("wait", 5) * 1000;
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            System.out.println("tap: " + id);
            a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName())).performClick();
            for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
                while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    shown = show(a, shown);
                }
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started + " " + started.getData());
            }
        }
    }

    /** Prints the texts of the visible views when they changed. */
    private static String show(Activity a, String before) {
        StringBuilder b = new StringBuilder();
        texts(a.getWindow().getDecorView(), b);
        String now = b.toString();
        if (!now.equals(before)) System.out.println("screen: " + now);
        return now;
    }

    private static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(b.length() == 0 ? "" : " | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
