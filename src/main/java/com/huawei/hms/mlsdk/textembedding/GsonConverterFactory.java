/*
 * Supplies the rest client with Gson-backed converters: for each declared request or response type
 * it looks up a Gson TypeAdapter and wraps it in GsonRequestBodyConverter or
 * GsonResponseBodyConverter, so one shared Gson instance both serializes outgoing bodies and
 * parses incoming ones.
 */
package com.huawei.hms.mlsdk.textembedding;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.huawei.hms.network.httpclient.RequestBody;
import com.huawei.hms.network.httpclient.ResponseBody;
import com.huawei.hms.network.restclient.Converter;
import com.huawei.hms.network.restclient.RestClient;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Convert reqbody to string/string to response.
 */
public class GsonConverterFactory extends Converter.Factory {

    public final Gson gson;

    /**
     * Rejecting null here lets both converter methods call gson.getAdapter without further checks.
     */
    public GsonConverterFactory(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
    }

    /**
     * Create a factory with a default gson instance
     *
     * @return factory
     */
    public static GsonConverterFactory createDefault() {
        return new GsonConverterFactory(new Gson());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] methodAnnotations,
                                                          Annotation[] parameterAnnotations, RestClient restClient) {
        // TypeToken.get keeps generic arguments, so a type such as List<String> gets an adapter
        // for its element type rather than a raw one.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter(gson, adapter);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, RestClient retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter(gson, adapter);
    }
}
