package com.lzy.okgo.callback;

/* Stand-in for OkGo's Callback (see com.lzy.okgo.OkGo); every method but convertResponse runs on the main thread. */

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

public interface Callback<T> {
    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void downloadProgress(Progress progress);

    /** Runs on OkHttp's thread: turns the raw answer into the body. */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
