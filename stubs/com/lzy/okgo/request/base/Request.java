package com.lzy.okgo.request.base;

/*
 * Stand-in for OkGo's Request (see com.lzy.okgo.OkGo): url, tag, params and headers, built into an
 * OkHttp request and run on OkHttp's dispatcher. As in OkGo, HTTP 404 and 5xx answers go to
 * onError; any other answer is converted by the callback and goes to onSuccess.
 */

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;
    protected final HttpParams params = new HttpParams();
    protected final Headers.Builder headers = new Headers.Builder();

    public Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R params(HttpParams params) {
        this.params.put(params);
        return (R) this;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, File file) {
        params.put(key, file);
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder generateRequest();

    /**
     * Unlike OkGo, this never calls onStart or onFinish, adds no common params or headers set on
     * OkGo, and does not retry a timed-out call.
     */
    public void execute(final Callback<T> callback) {
        okhttp3.Request.Builder builder = generateRequest().headers(headers.build());
        if (tag != null) builder.tag(Object.class, tag);
        OkGo.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(() -> callback.onError(Response.<T>error(e)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                int code = response.code();
                try {
                    if (code == 404 || code >= 500) {
                        response.close();
                        // OkGo reports this case with its HttpException; this stub gives a plain
                        // IOException.
                        post(() -> callback.onError(Response.<T>error(new IOException("network error: HTTP " + code))));
                        return;
                    }
                    T body = callback.convertResponse(response);
                    post(() -> callback.onSuccess(Response.success(body)));
                } catch (Throwable t) {
                    post(() -> callback.onError(Response.<T>error(t)));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Runs on the main thread, as OkGo delivers its callbacks. */
    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
