/*
 * Holds the single HTTP setup for text embedding: on first use of SingletonHolder the constructor
 * builds an HTTPS client with strict hostname checks and, if a service URL resolves, a
 * TextEmbeddingApi proxy over it. Per request, callers use prepareUrls to check the network and
 * fill httpsUrls, buildHeaders for auth and tracing headers, and parseResponse to turn an error
 * body into a typed response. The public fields httpClient, api and httpsUrls are shared mutable
 * state on that one instance, and httpsUrls is written only by prepareUrls.
 */
package com.huawei.hms.mlsdk.textembedding;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.hms.ml.common.utils.CountryCodeBean;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.grs.GrsRegionUtils;
import com.huawei.hms.ml.grs.GrsUtils;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLApplicationSetting;
import com.huawei.hms.mlsdk.textembedding.http.entity.Response;
import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.network.httpclient.ResponseBody;
import com.huawei.hms.network.restclient.RestClient;
import com.huawei.secure.android.common.ssl.SecureSSLSocketFactoryNew;
import com.huawei.secure.android.common.ssl.SecureX509SingleInstance;
import com.huawei.secure.android.common.ssl.hostname.StrictHostnameVerifier;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class to process http request
 *
 */
public class HttpManager {
    private static final String HTTP_MANAGER_TAG = "MLTE_SDK_HttpManager";

    public HttpClient httpClient;

    /**
     * Stays null when no base URL resolves during construction, so the instance then has a client
     * but no API proxy.
     */
    public TextEmbeddingApi api;

    public List<String> httpsUrls;

    /**
     * Private, so the only instance is SingletonHolder.INSTANCE.
     */
    private HttpManager() {
        // Runs once, when SingletonHolder.INSTANCE is first read, so MLApplication must already
        // supply an app context at that point.
        Context context = MLApplication.getInstance().getAppContext();
        if (httpClient == null) {
            HttpClient.Builder httpClientBuilder = new HttpClient.Builder();
            try {
                // Any of the checked failures below is only logged; construction still goes on to
                // set the hostname verifier and timeouts.
                httpClientBuilder.sslSocketFactory(SecureSSLSocketFactoryNew.getInstance(context),
                    SecureX509SingleInstance.getInstance(context));
            } catch (NoSuchAlgorithmException e) {
                Log.e(HTTP_MANAGER_TAG, "NoSuchAlgorithmException");
            } catch (IOException e) {
                Log.e(HTTP_MANAGER_TAG, "IOException");
            } catch (CertificateException e) {
                Log.e(HTTP_MANAGER_TAG, "CertificateException");
            } catch (KeyStoreException e) {
                Log.e(HTTP_MANAGER_TAG, "KeyStoreException");
            } catch (IllegalAccessException e) {
                Log.e(HTTP_MANAGER_TAG, "IllegalAccessException");
            } catch (KeyManagementException e) {
                Log.e(HTTP_MANAGER_TAG, "KeyManagementException");
            }
            httpClientBuilder.hostnameVerifier(new StrictHostnameVerifier());
            // Timeouts are in milliseconds: 20000 gives 20 seconds each for connect, read and
            // write.
            httpClient = httpClientBuilder
                .connectTimeout(20000)
                    .readTimeout(20000)
                    .writeTimeout(20000)
                    .build();
        }
        // getBaseUrl does a full GRS lookup, and the builder below calls it again, so the URL list
        // is resolved twice here.
        if (getBaseUrl() == null) {
            SmartLog.e(HTTP_MANAGER_TAG, "url is null");
            return;
        }
        // Requests are serialized and responses parsed through GsonConverterFactory; create
        // returns the TextEmbeddingApi implementation that callers use.
        api = new RestClient.Builder()
                .httpClient(httpClient)
                .addConverterFactory(GsonConverterFactory.createDefault())
                .baseUrl(getBaseUrl())
                .build()
                .create(TextEmbeddingApi.class);
    }

    /**
     * Holder idiom: the JVM initializes this class, and so runs the private constructor, only on
     * first access to INSTANCE, and class initialization makes that happen once across threads.
     */
    public static final class SingletonHolder {
        public static final HttpManager INSTANCE = new HttpManager();
    }

    /**
     * Prepare the urls to be requested.
     *
     * @return Error response, or null when the urls are ready.
     */
    public final <T extends Response> T prepareUrls(Class<T> clazz) {
        try {
            // T must have an accessible no-argument constructor; the instance is made up front so
            // each early exit can return it carrying an error code.
            T response = clazz.newInstance();
            if (NetworkHelper.isNetworkPoorOrUnavailable()) {
                SmartLog.e(HTTP_MANAGER_TAG, "The network is unavailable.");
                // NetworkHelper.toErrorCode maps ERR_NET ("30001") to ERR_NET_UNAVAILABLE.
                response.setRetCode(Response.ERR_NET);
                return response;
            }
            String countryCode = GrsRegionUtils.getGrsCountryCode();
            SmartLog.i(HTTP_MANAGER_TAG, "GRS countryCode is " + countryCode);
            boolean isStrEmpty = true;
            List<String> urlList;
            // With a GRS country code the URLs come from a vision-search client for that country;
            // without one, from the default lookup.
            if (countryCode != null) {
                urlList = GrsUtils.getVisionSearchUrls(GrsUtils.initGrsVisionSearchClientWithCountry(
                        MLApplication.getInstance().getAppContext(), countryCode));
            } else {
                urlList = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
            }
            // One non-empty entry is enough: ["", "host"] passes, while an empty list or [""]
            // takes the error branch below.
            for (String url : urlList) {
                if (!url.isEmpty()) {
                    isStrEmpty = false;
                    break;
                }
            }
            if (isStrEmpty) {
                SmartLog.e(HTTP_MANAGER_TAG, "UrlList is empty, return. Error:" + 10001);
                // NetworkHelper.toErrorCode maps INNER_ERR_URL_NULL ("10001") to ERR_INNER.
                response.setRetCode(Response.INNER_ERR_URL_NULL);
                return response;
            }
            // The whole list, empty entries included, is stored after addHttpsHeaders, replacing
            // the previous httpsUrls.
            httpsUrls = GrsUtils.addHttpsHeaders(urlList);
        } catch (IllegalAccessException e) {
            SmartLog.e(HTTP_MANAGER_TAG, "IllegalAccessException");
        } catch (InstantiationException e) {
            SmartLog.e(HTTP_MANAGER_TAG, "InstantiationException");
        }
        return null;
    }

    /**
     * To build headers to be added to the request.
     *
     * @return Headers.
     */
    public final Map<String, String> buildHeaders() {
        MLApplicationSetting setting;
        // The runtime app setting wins; only when it is null are the values read from the app's
        // resources.
        if (MLApplication.getInstance().getAppSetting() != null) {
            setting = MLApplication.getInstance().getAppSetting();
        } else {
            setting = MLApplicationSetting.fromResource(MLApplication.getInstance().getAppContext());
        }
        // A fresh UUID per call gives each request its own X-Request-ID, so headers should be
        // built once per request rather than reused.
        UUID requestId = UUID.randomUUID();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("HMS-APPLICATION-ID", setting.getAppId());
        headers.put("X-Mlkit-Version", setting.getMLSdkVersion());
        headers.put("X-Package-Name", setting.getPackageName());
        headers.put("CertFingerprint", setting.getCertFingerprint());
        headers.put("Authorization",
            "Bearer "
                + MLApplication.getInstance().getAuthorizationToken());
        // This country code comes from CountryCodeBean, a separate lookup from the GRS country
        // code used to pick URLs.
        headers.put("X-Country-Code",
                new CountryCodeBean(MLApplication.getInstance().getAppContext(), false).getCountryCode());
        headers.put("X-Request-ID", String.valueOf(requestId));
        return headers;
    }

    /**
     * To generate a response.
     *
     * @return Resp
     */
    public final <T extends Response> T parseResponse(Class<T> clazzForCreateResp, ResponseBody responseBody) {
        if (responseBody == null) {
            return null;
        }
        try {
            // Only the common retCode and retMsg fields are read, using a fresh Gson and the
            // platform default charset for the bytes; any type-specific fields in the body are
            // ignored.
            Response commonResp = new Gson().fromJson(new String(responseBody.bytes()), Response.class);
            // An empty body parses to null and, like a missing body, yields null.
            if (commonResp == null) {
                return null;
            }
            // The new T gets just those two values, so its own result fields keep their defaults.
            T response = clazzForCreateResp.newInstance();
            response.setRetCode(commonResp.getRetCode());
            response.setRetMsg(commonResp.getRetMsg());
            return response;
        } catch (IllegalAccessException e) {
            SmartLog.e(HTTP_MANAGER_TAG, "IllegalAccessException");
        } catch (InstantiationException e) {
            SmartLog.e(HTTP_MANAGER_TAG, "InstantiationException");
        } catch (IOException e) {
            SmartLog.e(HTTP_MANAGER_TAG, "IOException");
        }
        return null;
    }

    /**
     * Prefixes the given code with "20".
     *
     * @return Prefixed code
     */
    public static String toHttpErrorCode(int httpCode) {
        // For example, 404 becomes "20404" and 500 becomes "20500"; the number is concatenated,
        // not added.
        return "20" + httpCode;
    }

    /**
     * Repeats the GRS resolution of prepareUrls without caching, so each call queries again; the
     * first entry of the list returned by addHttpsHeaders is the base URL.
     */
    public final String getBaseUrl() {
        boolean isStrEmpty = true;
        List<String> urlList;
        String countryCode = GrsRegionUtils.getGrsCountryCode();
        SmartLog.i(HTTP_MANAGER_TAG, "GRS countryCode is " + countryCode);
        if (countryCode != null) {
            urlList = GrsUtils.getVisionSearchUrls(GrsUtils.initGrsVisionSearchClientWithCountry(
                    MLApplication.getInstance().getAppContext(), countryCode));
        } else {
            urlList = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
        }
        for (String url : urlList) {
            if (!url.isEmpty()) {
                isStrEmpty = false;
                break;
            }
        }
        if (isStrEmpty) {
            return null;
        } else {
            List<String> newUrls = GrsUtils.addHttpsHeaders(urlList);
            return newUrls.get(0);
        }
    }
}
