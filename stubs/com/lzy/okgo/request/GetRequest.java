package com.lzy.okgo.request;

/* Stand-in for OkGo's GetRequest (see com.lzy.okgo.OkGo): the params go into the query. */

import com.lzy.okgo.request.base.Request;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request.Builder generateRequest() {
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
            for (String value : e.getValue()) httpUrl.addQueryParameter(e.getKey(), value);
        }
        return new okhttp3.Request.Builder().url(httpUrl.build()).get();
    }
}
