/*
 * Builds HTTP error log lines: a caller starts a builder with an API description, then
 * logAndGetCode appends the prefixed status, logs it and returns the raw status.
 */
package com.huawei.hms.mlsdk.textembedding;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.network.httpclient.Response;

/**
 * Helper class to record HTTP error logs.
 */
public class HttpLogHelper {

    public static StringBuilder createBuilder(String apiDesc) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiDesc);
        return sb;
    }

    /**
     * Logging the error code.
     */
    public static int logAndGetCode(Response httpResponse, StringBuilder sb, String httpManagerTag) {
        // For status 404 the appended text is "20404".
        SmartLog.e(httpManagerTag, sb.append(HttpManager.toHttpErrorCode(httpResponse.getCode())).toString());
        return httpResponse.getCode();
    }
}
