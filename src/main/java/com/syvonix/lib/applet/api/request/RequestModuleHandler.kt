/*
 * Runs HTTP requests for an applet. request reads the url, headers, body and options from a JSON
 * parameter, and stops before sending when the domain check rejects the url. It sends the call
 * through a client derived from one lazily built shared client. Each in-flight call is stored in a
 * concurrent map so that cancelRequest and cancelAll can reach it, and the entry is removed once
 * the call finishes. The outcome of a sent call, plus a header event, is posted to the main looper
 * before the caller's ICallback runs.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.externallib.okhttp3.Call
import com.syvonix.lib.applet.externallib.okhttp3.Callback
import com.syvonix.lib.applet.externallib.okhttp3.Headers
import com.syvonix.lib.applet.externallib.okhttp3.MediaType
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.externallib.okhttp3.RequestBody
import com.syvonix.lib.applet.externallib.okhttp3.Response
import com.syvonix.lib.applet.interceptor.RequestInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.ssl.SslUtil
import com.syvonix.lib.applet.utils.JsonUtil

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * request casts context to FinAppHomeActivity and appContext to FinAppContextInner, so both must
 * be of those types at runtime.
 */
class RequestModuleHandler(
        private val context: Context,
        private val appContext: FinAppContext
) {
    /**
     * This is the 60 000 ms timeout that the client factory applies. clientWithTimeout overrides
     * it only with shorter positive values.
     */
    private val defaultTimeout: Long = 60 * 1000

    /**
     * OkHttpClientFactory builds the shared client on first access, so the applet config is read
     * at that moment and not at construction.
     */
    private val okHttpClientLazy = lazy(OkHttpClientFactory(this))
    private val okHttpClient: OkHttpClient
        get() = okHttpClientLazy.value
    /**
     * The outcome callbacks of a sent call and the header event are posted through this
     * main-thread handler.
     */
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
    private val handler: Handler
        get() = handlerLazy.value

    /**
     * Holds in-flight calls keyed by task id. When no task id is given, the key is the start time
     * in milliseconds. A repeated key replaces the earlier entry.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    companion object {
        // Builds a browser-style agent string from the Android release, brand and model. It has
        // the lowest priority among the User-Agent sources.
        fun getUserAgent(): String {
            return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.BRAND + " " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
        }
    }

    fun request(event: String, param: JSONObject, callback: ICallback,
        socketFactory: SocketFactory? = null) {
        // This cast sits outside the try block, so a context of another type throws to the caller
        // instead of reaching callback.
        var finAppConfig = (context as FinAppHomeActivity).finAppletContainer.finAppConfig
        try {
            val url = param.optString("url")
            // Without a domain category the request fails at once, before the url is checked.
            val domainCategory = (appContext as FinAppContextInner).domainCategory ?: run {
                callback.onFail()
                return
            }

            // When the url fails the check, the result goes to illegalDomain and nothing is sent.
            val domainResult = domainCategory.checkDomain(url)

            if (!domainResult.isPassed) {
                illegalDomain(callback, event, domainResult)
                return
            }

            val header = param.optJSONObject("header")
            val data = param.optString("data")
            // A binary body arrives as base64 in the first entry of this array. It is used only
            // when that entry's key is "data", and then it replaces the string data.
            val nativeBuffers = param.optJSONArray("__nativeBuffers__")
            var dataBytes: ByteArray? = null
            if (nativeBuffers != null && nativeBuffers.length() > 0) {
                val buffer = nativeBuffers.optJSONObject(0)
                if (buffer != null) {
                    val key = buffer.optString("key")
                    val base64 = buffer.optString("base64")
                    if (key == "data" && !base64.isNullOrBlank())
                        dataBytes = Base64.decode(base64, Base64.NO_WRAP)
                }
            }
            val responseType = param.optString("responseType")

            // Later entries win: request headers override config headers, which override the user agent
            val headers = mutableMapOf("User-Agent" to getUserAgent()).apply {
                finAppConfig.header?.let {
                    putAll(it)
                }
                putAll(JsonUtil.toStringMap(header))
            }.let {
                Headers.of(it)
            }

            val requestBuilder = Request.Builder().headers(headers)
            val verb = param.optString("method")
            val taskId = param.optString("taskId")
            // optLong gives 0 when timeout is missing, and clientWithTimeout treats 0 as a request
            // for the default.
            val timeout = param.optLong("timeout")

            // An empty method follows the same path as GET, so no body is built.
            if (TextUtils.isEmpty(verb)) {
                requestBuilder.b(url).b()
            } else {
                when (verb) {
                    "GET" -> requestBuilder.b(url).b()
                    else -> {
                        // Only a lower-case content-type key in the request header sets the media
                        // type of a string body. A binary body is created without one.
                        val headerContentType = header?.optString("content-type")
                        val contentType = when {
                            !TextUtils.isEmpty(headerContentType) -> MediaType.b(headerContentType)
                            else -> null
                        }

                        val body = when {
                            dataBytes == null -> RequestBody.create(contentType, data)
                            else -> RequestBody.create(null, dataBytes!!)
                        }
                        // HEAD goes through requestBuilder.c() and leaves the body unused. Every
                        // other verb passes the verb and the body to method.
                        requestBuilder.b(url).apply {
                            when {
                                verb.equals("head", ignoreCase = true) ->
                                    requestBuilder.c()
                                else ->
                                    requestBuilder.method(verb, body)
                            }
                        }
                    }
                }
            }

            val request = requestBuilder.a()
            // Only this local variable is reassigned below, and the shared client in the field
            // stays as it was.
            var okHttpClient = clientWithTimeout(timeout)
            socketFactory?.run {
                okHttpClient = okHttpClient.t()
                        .socketFactory(socketFactory)
                        .a()
            }
            // When the Cookie lookup on the merged headers is non-empty, CookieInterceptor is
            // attached and receives those headers.
            val httpCookies = headers.a("Cookie")
            if (!httpCookies.isNullOrEmpty()) {
                okHttpClient = okHttpClient.t()
                        .b(CookieInterceptor(headers))
                        .a()
            }

            val call = okHttpClient.newCall(request)
            // A key made from the time is not known to the caller, so such a call can be cancelled
            // only through cancelAll.
            val requestId = if (taskId.isNotEmpty()) taskId else System.currentTimeMillis().toString()
            requests[requestId] = call
            val cb = object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post {
                        // The checks run in order. An unknown host is reported first, then a call
                        // for which n() holds is reported as abort, then a timeout. Any other
                        // error gives a plain onFail.
                        if (e is UnknownHostException) {
                            unknownHost(callback, "request:fail")
                        } else if (call.n()) {
                            fail(callback, "abort")
                        } else if (e is SocketTimeoutException) {
                            fail(callback, "time out")
                        } else {
                            callback.onFail()
                        }

                        FLog.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                    }
                    // The map entry is dropped right away, before the posted callback runs on the
                    // main thread.
                    requests.remove(requestId)
                }

                // This runs on the client's worker thread for an enqueued call, or on the caller's
                // thread in the synchronous path. The JSON is built here and only the callbacks
                // are posted.
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val jsonObject = JSONObject().apply {
                            put("statusCode", response.o())
                            val data = response.c()?.let {
                                // For "arraybuffer", the array from it.m() is rendered with
                                // Arrays.toString, so the values 1 and 2 become "[1, 2]". When
                                // response.c() is null, data is an empty string.
                                when (responseType) {
                                    "arraybuffer" -> Arrays.toString(it.m())
                                    else -> it.r()
                                }
                            } ?: ""
                            FLog.d("RequestModuleHandler", "data length : ${data.length}")
                            put("data", data)

                            val headersWrap = response.q()
                            val header = JSONObject().apply {
                                for (i in 0 until headersWrap.b()) {
                                    put(headersWrap.a(i), headersWrap.b(i))
                                }
                            }
                            // Both posts go to the same looper, and this one is made first, so
                            // onTaskHeadersReceived reaches the page before callback.onSuccess.
                            handler.post {
                                val taskHeadersReceivedParam = JSONObject()
                                        .put("taskId", taskId)
                                        .put("header", header)
                                        .toString()
                                (context as FinAppHomeActivity).subscribeHandler("onTaskHeadersReceived", taskHeadersReceivedParam, 0, null)
                            }
                            // Each set-cookie header is one cookie: the header object keeps only the last one.
                            val cookies = JSONArray().apply {
                                for (i in 0 until headersWrap.b()) {
                                    if (headersWrap.a(i).equals("set-cookie", ignoreCase = true)) put(headersWrap.b(i))
                                }
                            }
                            put("cookies", cookies)
                            put("header", header)
                        }
                        handler.post {
                            callback.onSuccess(jsonObject)
                            FLog.d("RequestModuleHandler", "request onResponse : ${jsonObject.toString()}")
                        }
                    } catch (e: JSONException) {
                        // A JSON error fails the request, and the map entry is still removed
                        // below.
                        handler.post {
                            FLog.e("RequestModuleHandler", "request onResponse : ${e.toString()}")
                            callback.onFail()
                        }
                    } catch (e: IOException) {
                        // The connection dropped while the body was read: answered as a failed request.
                        onFailure(call, e)
                    }
                    // The IOException path also reaches this line after onFailure has already
                    // removed the entry, and removing a missing key does nothing.
                    requests.remove(requestId)
                }
            }
            // With a custom socket factory the call runs synchronously on the calling thread
            if (socketFactory != null) {
                try {
                    val response = call.m()
                    cb.onResponse(call, response)
                } catch (e: IOException) {
                    // An IOException from the synchronous call goes through the same failure
                    // mapping as one from an enqueued call.
                    cb.onFailure(call, e)
                }
            } else {
                call.enqueue(cb)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }

    }

    private fun clientWithTimeout(timeout: Long): OkHttpClient {
        // A timeout of 5000 gives a derived client with 5000 ms passed to three calls. A timeout
        // of 0, a negative value, or 60000 and above returns the shared client with its 60 000 ms
        // default.
        return if (1 <= timeout && defaultTimeout > timeout) {
            okHttpClient.t()
                    .a(timeout, TimeUnit.MILLISECONDS)
                    .c(timeout, TimeUnit.MILLISECONDS)
                    .d(timeout, TimeUnit.MILLISECONDS)
                    .a()
        } else {
            okHttpClient
        }
    }

    /**
     * An unknown id is ignored. The entry is removed here, and the call's own callback later
     * removes it again without effect.
     */
    fun cancelRequest(taskId: String) {
        requests[taskId]?.run {
            cancel()
        }
        requests.remove(taskId)
    }

    /**
     * Cancels every tracked call, including those keyed by time because no taskId was given, then
     * empties the map.
     */
    fun cancelAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    /**
     * lazy() receives this as its initializer, so invoke runs once, on the first access to
     * okHttpClient.
     */
    private class OkHttpClientFactory(private val host: RequestModuleHandler) : (() -> OkHttpClient) {
        override fun invoke(): OkHttpClient {
            // Starts from the app context's client, passes defaultTimeout to three calls and a
            // RequestInterceptor to a fourth.
            val builder = host.appContext.okHttpUtil.getOkHttpClient()
                    .t()
                    .a(host.defaultTimeout, TimeUnit.MILLISECONDS)
                    .c(host.defaultTimeout, TimeUnit.MILLISECONDS)
                    .d(host.defaultTimeout, TimeUnit.MILLISECONDS)
                    .b(RequestInterceptor())
            // SslUtil.ignoreCertificate is applied only when the config flag is set and the applet
            // is local.
            if (host.appContext.finAppConfig.isIgnoreWebviewCertAuth
                && host.appContext.isLocalApplet) {
                SslUtil.ignoreCertificate(builder)
            }
            return builder.a()
        }
    }
}
