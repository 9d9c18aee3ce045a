/*
 * Builds one-key reply maps whose "code" is read from the two static fields at each call; every
 * call returns a new mutable map.
 */
package selectVideo;

import java.util.HashMap;
import java.util.Map;

public class CallbackMap {
    public static int CODE_SUCCESS = 2001;
    public static int CODE_FAILED = 300;

    public static Map success() {
        Map result = new HashMap();
        result.put("code", CODE_SUCCESS);
        return result;
    }

    public static Map failed() {
        Map result = new HashMap();
        result.put("code", CODE_FAILED);
        return result;
    }

}
