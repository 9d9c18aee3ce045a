/*
 * Wraps OkGo requests, each tagged with the caller's Context, and reports results through
 * HttpCallBack or OnDownloadCallBack. The GET helper sends the map as query parameters, while the
 * three POST helpers serialize the same map to a JSON body with Gson. postwxHttp and
 * postHttpAndHearder also parse the body as a Result and forward only success codes, showing the
 * server's msg as a toast otherwise. Every failure reaches the caller as onError with an empty
 * string, so callers cannot tell causes apart.
 */
package base.httputils;

import android.content.Context;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import utils.ToastUtils;

public class HttpClient{

    //下载文件
    public static void downloadFile(Context ctx, String url, String fileDir, String fileName, OnDownloadCallBack callBack) {
        // The Context tag lets OkGo cancel these requests by tag, and the file is written as
        // fileName inside fileDir.
        OkGo.<File>get(url).tag(ctx).execute(new FileCallback(fileDir,fileName) {
            @Override
            public void onSuccess(Response<File> response) {
                // The body here is the downloaded File.
                callBack.success(response.body());
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                // Progress is forwarded on each update after the base class has handled it.
                callBack.progress(progress);
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                // The cause is only logged; the caller receives a fixed message.
                response.getException().printStackTrace();
                callBack.failed("下载失败，请稍后重试");
            }
        });
    }


    //get方法
    public static void getHttp(Context ctx, String url, Map<String, Object> maps, final HttpCallBack callBack) {
        // Each key and value is turned to text with toString, so a null value throws a
        // NullPointerException before any request is sent.
        HttpParams params=new HttpParams();
        for(Map.Entry<String,Object> entry:maps.entrySet()){
            params.put(entry.getKey().toString(),entry.getValue().toString());
        }

        // The parameters are added to the GET URL as a query string.
        OkGo.<String>get(url).tag(ctx).params(params).execute(new StringCallback() {
            public void onSuccess(Response<String> response) {
                try {
                    // The catch also covers exceptions thrown by the caller's own onSuccess, so a
                    // throwing handler is followed by onError("").
                    if (response != null) {
                        callBack.onSuccess(response.body());
                    }else {
                        callBack.onError("");
                    }
                } catch (Exception e) {
                    callBack.onError("");
                }
            }

            // Transport failures and error statuses reach the caller as onError("").
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onError("");
            }
        });
    }

    //Post方法
    public static void postHttp(Context ctx, String url, Map<String, Object> maps, final HttpCallBack callBack) {
        HttpParams params=new HttpParams();
        for(Map.Entry<String,Object> entry:maps.entrySet()){
            params.put(entry.getKey().toString(),entry.getValue().toString());
        }

        // The map is sent as JSON, keeping value types, so {"page":1} stays numeric rather than
        // the text "1".
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(maps));
        OkGo.<String>post(url).tag(ctx).upRequestBody(requestBody).execute(new StringCallback() {
            public void onSuccess(Response<String> response) {
                try {
                    if (response != null) {
                        callBack.onSuccess(response.body());
                    }else {
                        callBack.onError("");
                    }
                } catch (Exception e) {
                    callBack.onError("");
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onError("");
            }
        });
    }

    //Post方法
    public static void postwxHttp(Context ctx, String url, Map<String, Object> maps, final HttpCallBack callBack) {
        HttpParams params=new HttpParams();
        for(Map.Entry<String,Object> entry:maps.entrySet()){
            params.put(entry.getKey().toString(),entry.getValue().toString());
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(maps));
        OkGo.<String>post(url).tag(ctx).upRequestBody(requestBody).execute(new StringCallback() {
            public void onSuccess(Response<String> response) {
                try {
                    if (response != null) {
                        String content = response.body();
                        // A null body makes parserObject return null, and getCode then throws;
                        // malformed JSON throws in Gson. Both cases land in the catch below as
                        // onError("").
                        Result result = JSONUtils.parserObject(content, Result.class);
                        // Only code 0 reaches onSuccess; any other code shows the server's msg as
                        // a toast and ends in onError("").
                        if (result.getCode()==0){
                            callBack.onSuccess(content);

                        }else {
                            ToastUtils.showToast(ctx,result.getMsg());
                            callBack.onError("");
                        }
                    }else {
                        callBack.onError("");
                    }
                } catch (Exception e) {
                    callBack.onError("");
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onError("");
            }
        });
    }

    /**
     * Works like postwxHttp, but adds the token to the caller's map in place, so the map must be
     * mutable and keeps the token afterwards. It also sends the token as a Bearer Authorization
     * header and accepts code 200 as success.
     */
    public static void postHttpAndHearder(Context ctx, String url,String token, Map<String, Object> maps, final HttpCallBack callBack) {

        maps.put("token",token);

        // A null token puts a null value in the map, so this loop throws on toString and no
        // request is sent.
        HttpParams params=new HttpParams();
        for(Map.Entry<String,Object> entry:maps.entrySet()){
            params.put(entry.getKey().toString(),entry.getValue().toString());
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(maps));

        OkGo.<String>post(url).tag(ctx).upRequestBody(requestBody).headers("Authorization","Bearer "+token).execute(new StringCallback() {
            public void onSuccess(Response<String> response) {
                try {
                    if (response != null) {
                        String content = response.body();
                        Result result = JSONUtils.parserObject(content, Result.class);
                        // For example, {"code":200} and {"code":0} both reach onSuccess, while
                        // {"code":401,"msg":"..."} toasts the msg and calls onError("").
                        if (result.getCode()==0||result.getCode()==200){
                            callBack.onSuccess(content);
                        }else {
                            ToastUtils.showToast(ctx,result.getMsg());
                            callBack.onError("");
                        }
                    }else {
                        callBack.onError("");
                    }
                } catch (Exception e) {
                    callBack.onError("");
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onError("");
            }
        });

    }
}
