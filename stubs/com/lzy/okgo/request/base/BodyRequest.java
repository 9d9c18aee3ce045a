package com.lzy.okgo.request.base;

/*
 * Stand-in for OkGo's BodyRequest (see com.lzy.okgo.OkGo): the body is the one given to
 * upRequestBody, else the params: multipart when a file is among them, else a form.
 */

import com.lzy.okgo.model.HttpParams;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@SuppressWarnings("unchecked")
public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {
    protected RequestBody requestBody;

    public BodyRequest(String url) {
        super(url);
    }

    public R upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return (R) this;
    }

    /**
     * OkGo also builds a multipart body when isMultipart(true) is set, even with no file; here the
     * choice rests only on whether a file param exists.
     */
    protected RequestBody generateRequestBody() {
        if (requestBody != null) return requestBody;
        if (params.fileParamsMap.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
                for (String value : e.getValue()) form.add(e.getKey(), value);
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
            for (String value : e.getValue()) multipart.addFormDataPart(e.getKey(), value);
        }
        for (Map.Entry<String, List<File>> e : params.fileParamsMap.entrySet()) {
            for (File file : e.getValue()) {
                RequestBody body = RequestBody.create(file, MediaType.parse(HttpParams.guessMimeType(file.getName())));
                multipart.addFormDataPart(e.getKey(), file.getName(), body);
            }
        }
        return multipart.build();
    }
}
