/*
 * Turns string result codes into MLTextEmbeddingException codes and user messages, and rates the
 * current connection. toErrorCode is the single mapping table and getErrorMessage maps through it,
 * so the two always agree. isNetworkPoorOrUnavailable sorts the active connection into a class
 * from its transport, Wi-Fi signal, or mobile subtype and roaming, and reports true only for
 * classes 1 and 2; HttpManager.prepareUrls uses it to stop before any request.
 */
package com.huawei.hms.mlsdk.textembedding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.textembedding.http.entity.Response;

/**
 * NetworkHelper
 */
public class NetworkHelper {
    /**
     * Parse Error Code
     *
     * @param errorCode error code
     * @return exception error code
     */
    public static int toErrorCode(String errorCode) {
        // A Java string switch compares with equals, so matching is exact and case-sensitive, and
        // a null code throws NullPointerException before any case is tried.
        switch (errorCode) {
            // INNER_ERR_URL_NULL and ERR_NET are the codes HttpManager.prepareUrls sets itself.
            case Response.INNER_ERR_URL_NULL:
            // Both the SDK's own missing-URL code and the server system error become ERR_INNER
            // (12101).
            case Response.RET_SYS_ERROR:
                return MLTextEmbeddingException.ERR_INNER;
            case Response.RET_AUTH_FAILED:
                return MLTextEmbeddingException.ERR_AUTH_FAILED;
            // Both a bad parameter and a missing language are reported as ERR_PARAM_ILLEGAL
            // (12103).
            case Response.RET_PARAM_ERROR:
            case Response.RET_NO_LANGUAGE:
                return MLTextEmbeddingException.ERR_PARAM_ILLEGAL;
            // All three missing-vector results map to ERR_ANALYZE_FAILED (12104).
            case Response.RET_NO_VECTOR:
            case Response.RET_NO_VECTORS_OF_SENTENCE:
            case Response.RET_NO_TWO_VECTORS_IN_SIMILARITY:
                return MLTextEmbeddingException.ERR_ANALYZE_FAILED;
            case Response.ERR_NET:
                return MLTextEmbeddingException.ERR_NET_UNAVAILABLE;
            // Six-digit code ("001001"), matched as written, including the leading zeros.
            case Response.RET_AT_AUTH_FAILED:
                return MLTextEmbeddingException.ERR_AUTH_TOKEN_INVALIDE;
            // Any code not listed, for example "99999", becomes ERR_SERVICE_IS_UNAVAILABLE
            // (12199).
            default:
                return MLTextEmbeddingException.ERR_SERVICE_IS_UNAVAILABLE;
        }
    }

    /**
     * Parse Error Code
     *
     * @param errorCode error code
     * @return exception error message
     */
    public static String getErrorMessage(String errorCode) {
        String message;
        // Switching on the mapped int means codes that share an exception code share a message;
        // RET_NO_VECTOR and RET_NO_TWO_VECTORS_IN_SIMILARITY both give "Analyze failed.".
        switch (toErrorCode(errorCode)) {
            case MLTextEmbeddingException.ERR_NET_UNAVAILABLE:
                message = "The network is unavailable.";
                break;
            case MLTextEmbeddingException.ERR_PARAM_ILLEGAL:
                message = "Invalid parameter.";
                break;
            case MLTextEmbeddingException.ERR_AUTH_FAILED:
                message = "Authentication failed.";
                break;
            case MLTextEmbeddingException.ERR_AUTH_TOKEN_INVALIDE:
                message = "Token is invalid.";
                break;
            case MLTextEmbeddingException.ERR_INNER:
                message = "Inner error.";
                break;
            case MLTextEmbeddingException.ERR_ANALYZE_FAILED:
                message = "Analyze failed.";
                break;
            // toErrorCode returns only the six values handled above or 12199, so this branch is
            // reached only for 12199.
            default:
                message = "Service is unavailable.";
                break;
        }
        return message;
    }

    /**
     * Judge whether the network is poor or unavailable.
     */
    public static boolean isNetworkPoorOrUnavailable() {
        Context context = MLApplication.getInstance().getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        // Network class: 1 unavailable, 2 poor, 3 weak, 4 good
        int networkClass;
        try {
            // Without an active network, or with one that is not both available and connected, the
            // class is 1.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                int networkType = info.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    @SuppressLint("WifiManagerPotentialLeak")
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // RSSI is in dBm, so values are negative and closer to zero means stronger.
                    int strength = wifiInfo.getRssi();
                    SmartLog.i("MLTE_SDK_NetworkHelper", "wifi rssi ===" + strength);
                    // Worked bands: -80 falls in [-89, -75) and gives 3; -60 is at least -75 and
                    // gives 4; -95 is below -89 and gives 2.
                    if (strength < -75 && strength >= -89) {
                        networkClass = 3;
                    } else if (strength >= -89) {
                        networkClass = 4;
                    } else {
                        networkClass = 2;
                    }
                } else if (networkType != ConnectivityManager.TYPE_MOBILE) {
                    networkClass = 4;
                } else {
                    switch (info.getSubtype()) {
                        // 2G-era subtypes are always rated poor.
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            networkClass = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            // 3G-era subtypes rate weak (3), dropping to poor (2) while roaming.
                            if (telephonyManager.isNetworkRoaming()) {
                                networkClass = 2;
                            } else {
                                networkClass = 3;
                            }
                            break;
                        default:
                            // Subtypes not listed, such as LTE, are rated good unless the subtype
                            // name matches one of these 3G names, which then follow the roaming
                            // rule above.
                            String subType = info.getSubtypeName();
                            if ("TD-SCDMA".equalsIgnoreCase(subType)
                                || "WCDMA".equalsIgnoreCase(subType)
                                || "CDMA2000".equalsIgnoreCase(subType)) {
                                if (telephonyManager.isNetworkRoaming()) {
                                    networkClass = 2;
                                } else {
                                    networkClass = 3;
                                }
                            } else {
                                networkClass = 4;
                            }
                    }
                }
            } else {
                networkClass = 1;
            }
        } catch (Exception e) {
            // Any exception, such as a missing system service or denied permission, rates the
            // network good, so a failed check never blocks the request.
            networkClass = 4;
            SmartLog.e("MLTE_SDK_NetworkHelper", e.getMessage());
        }
        // Weak (3) and good (4) both return false, so only no connection or a poor one stops
        // prepareUrls.
        return networkClass == 1
                || networkClass == 2;
    }
}
