package com.lzy.okgo.callback;

/* Stand-in for OkGo's AbsCallback (see com.lzy.okgo.OkGo): onError and progress do nothing unless overridden. */

import android.util.Log;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> implements Callback<T> {
    @Override
    public void onError(Response<T> response) {
        Throwable e = response.getException();
        if (e != null) Log.w("OkGo", "request failed", e);
    }

    @Override
    public void downloadProgress(Progress progress) {
    }
}
