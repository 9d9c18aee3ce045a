package com.huawei.hms.mlsdk.textembedding.http.entity;

/**
 * Response class, which contains response information during request sending
 */
public class Response {
    /**
     * Error code; required.
     */
    public String retCode;
    /**
     * Error message; required.
     */
    public String retMsg;
    /**
     * Success.
     */
    public static final String RET_SUCCESS = "0";
    /**
     * System error.
     */
    public static final String RET_SYS_ERROR = "13001";

    /**
     * Failed to authenticate the request.
     */
    public static final String RET_AUTH_FAILED = "13002";

    /**
     * Invalid parameter.
     */
    public static final String RET_PARAM_ERROR = "13003";

    /**
     * No vector function of this language.
     */
    public static final String RET_NO_VECTOR = "13004";

    /**
     * No vector of this sentence for this language.
     */
    public static final String RET_NO_VECTORS_OF_SENTENCE = "13005";

    /**
     * No two vectors in the input pair for this language.
     */
    public static final String RET_NO_TWO_VECTORS_IN_SIMILARITY = "13006";

    /**
     * No this language.
     */
    public static final String RET_NO_LANGUAGE = "13007";
    /**
     * HTTP error code 401
     */
    public static final int HTTP_ERR_CODE_401 = 401;
    /**
     * Codes are compared as strings, so the leading zeros are part of the value; "001001" does not
     * equal "1001".
     */
    public static final String RET_AT_AUTH_FAILED = "001001";
    public static final String INNER_ERR_URL_NULL = "10001";

    public static final String ERR_NET = "30001";

    /**
     * Leaves retCode and retMsg null until the setters or fields assign them.
     */
    public Response() {
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    /**
     * Arguments are message first, then code, the reverse of the field order; swapping them still
     * compiles because both are strings.
     */
    public Response(String retMsg, String retCode) {
        this.retMsg = retMsg;
        this.retCode = retCode;
    }
}
