package start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import testutil.StartedApp;

/**
 * The README's start: starts the app (TheApplication, MainActivity) under Robolectric and sends
 * one channel call as Dart would, printing the reply. Run only by name:
 * mvn -B -q test -Dtest=SendCall -Dchannel=xinAnLi -Dmethod=passwordAes -Dargs='"secret"'
 */
public class SendCall extends StartedApp {
    @Test
    public void send() throws Exception {
        String json = System.getProperty("args", "null");
        Object arguments = fromJson(new JSONTokener(json).nextValue());
        startApp();
        Reply reply = call(System.getProperty("channel"), System.getProperty("method"), arguments);
        System.out.println("reply: " + reply);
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
