/*
 * Parses a response body into the declared type: the full body is read as bytes, decoded with the
 * charset from its Content-Type header (UTF-8 when none is given), and fed to the Gson adapter
 * chosen by GsonConverterFactory.
 */
package com.huawei.hms.mlsdk.textembedding;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.huawei.hms.network.base.common.MediaType;
import com.huawei.hms.network.httpclient.ResponseBody;
import com.huawei.hms.network.restclient.Converter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Merge string into response.
 */
public class GsonResponseBodyConverter<T> extends Converter<ResponseBody, T> {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final Gson gson;

    public final TypeAdapter<T> adapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        byte[] bytesOfResponse = value.bytes();
        MediaType contentType = MediaType.parse(value.getContentType());
        // For example, "application/json; charset=GBK" decodes as GBK, while a header without a
        // charset parameter falls back to UTF8, as does a null parse result.
        Charset charset = contentType != null ? contentType.charset(UTF8) : UTF8;
        // The body's own bytes are decoded once, with the header charset.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytesOfResponse);
        InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream, charset);
        JsonReader jsonReader = gson.newJsonReader(inputStreamReader);
        try {
            return adapter.read(jsonReader);
        } finally {
            // The finally block closes the body and readers whether the adapter returns or throws;
            // a failure while closing the readers is only logged, so it does not replace the
            // parsed value or the original exception.
            value.close();
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
                inputStreamReader.close();
                byteArrayInputStream.close();
            } catch (IOException e) {
                Log.e("xxx", "IOException");
            }
        }
    }
}
