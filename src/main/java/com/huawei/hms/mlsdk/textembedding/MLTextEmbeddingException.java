package com.huawei.hms.mlsdk.textembedding;

/**
 * Exception for Multi-Language Text_Embedding
 *
 */
public class MLTextEmbeddingException extends Exception {
    /**
     * Internal error occurred during the call of the on-device or remote APIs
     */
    public static final int ERR_INNER = 12101;

    /**
     * Authentication failed
     */
    public static final int ERR_AUTH_FAILED = 12102;

    /**
     * Illegal parameters
     */
    public static final int ERR_PARAM_ILLEGAL = 12103;

    /**
     * Analyze failed
     */
    public static final int ERR_ANALYZE_FAILED = 12104;

    /**
     * Token is invalid
     */
    public static final int ERR_AUTH_TOKEN_INVALIDE = 12105;

    /**
     * Network unavailable
     */
    public static final int ERR_NET_UNAVAILABLE = 12198;

    /**
     * Service unavailable
     */
    public static final int ERR_SERVICE_IS_UNAVAILABLE = 12199;

    /**
     * Holds one of the ERR_ constants above. NetworkHelper.toErrorCode maps response codes into
     * this range.
     */
    public final int errorCode;

    /**
     * The code is stored as given, with no check that it matches one of the constants.
     */
    public MLTextEmbeddingException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MLTextEmbeddingException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Get the code corresponding to the exception.
     *
     * @return Error code.
     */
    public int getErrCode() {
        // Returns the same value as the public errorCode field.
        return this.errorCode;
    }
}
