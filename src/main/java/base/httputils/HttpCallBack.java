/*
 * Abstract pair of callbacks that receive a request's outcome as text.
 */
package base.httputils;

public abstract class HttpCallBack {

    public abstract void onSuccess(String result);

    public abstract void onError(String result);
}
