/*
 * Holds the code and msg of a response, with getters and no setters.
 */
package base.httputils;

/**
 * 功能描述：接口返回的公共部分（code、msg）
 */
public class Result {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
