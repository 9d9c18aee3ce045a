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
        // The whole body is read into memory once before parsing.
        String strOfResponse = new String(value.bytes());
        MediaType contentType = MediaType.parse(value.getContentType());
        // Uses the charset from Content-Type when present; otherwise UTF-8.
        Charset charset = contentType != null ? contentType.charset(UTF8) : UTF8;
        // Re-encoded as UTF-8 and then decoded with the header charset; with a UTF-8 header this
        // round trip leaves the text unchanged.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(strOfResponse.getBytes(UTF8));
        InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream, charset);
        JsonReader jsonReader = gson.newJsonReader(inputStreamReader);
        try {
            return adapter.read(jsonReader);
        } finally {
            // The body is closed whether parsing succeeds or throws. Close failures below are only
            // logged, so they never replace the parsed result.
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
