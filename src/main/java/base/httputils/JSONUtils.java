/*
 * Gson helpers that turn JSON text into objects, using a new Gson instance on each call.
 */
package base.httputils;

import com.google.gson.Gson;

public class  JSONUtils {

    public static Result getJsonResult(String res){
        // An empty string yields null, but null input throws here, unlike parserObject.
        if (res.equals("")){
            return null;
        }
        Gson gson=new Gson();
        return gson.fromJson(res,Result.class);
    }

    public static <T> T parserObject(String res,Class<T>tClass){
        if (res != null) {
            Gson gson=new Gson();
            return gson.fromJson(res,tClass);
        }
        return null;
    }
}
