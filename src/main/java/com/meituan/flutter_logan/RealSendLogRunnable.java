/*
 * Uploads a log file with an HTTP POST and reports success only when the server answers 200 with a
 * JSON body whose "code" field is 200. sendLog passes the file to doSendFileByAction, which
 * streams it through doPostRequest and judges the reply in handleSendLogBackData. sendLog then
 * reports the outcome to the onSuccess hook and calls the base class finish(). The upload URL and
 * the header map are instance state read at send time, so setUrl and addHeader must be called
 * before sendLog to take effect.
 */
package com.meituan.flutter_logan;

import android.text.TextUtils;
import android.util.Log;

import com.dianping.logan.SendLogRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealSendLogRunnable extends SendLogRunnable {
    /**
     * Default target, replaced by setUrl; a malformed value only surfaces at send time, as a
     * MalformedURLException that turns into a failed upload.
     */
    private String mUploadLogUrl = "https://logs.example/logupload";
    private static final String TAG = "上传日志测试";

    /**
     * Per-instance headers sent with every request; because this is a HashMap, addHeader with an
     * existing key, such as "client", replaces the default set in the constructor.
     */
    private Map<String, String> headers = new HashMap<>();

    public RealSendLogRunnable() {
        headers.put("Content-Type", "binary/octet-stream");
        headers.put("client", "android");
    }

    @Override
    public void sendLog(File logFile) {
        // The diagnostic logging is wrapped so that a failure while describing the file cannot
        // stop the upload; the length logs as -1 when the file is null or missing.
        try {
            // 记录调用入口，确认是否执行到了上传流程
            Log.d(TAG, "sendLog start, file=" + String.valueOf(logFile)
                    + ", exists=" + (logFile != null && logFile.exists())
                    + ", length=" + ((logFile != null && logFile.exists()) ? logFile.length() : -1));
        } catch (Throwable ignore) {}
        // Every exception, including a missing file or an invalid JSON reply, is turned into false
        // inside doSendFileByAction, so this line always yields a plain boolean.
        boolean result = doSendFileByAction(logFile);
        Log.d(TAG, "sendLog finished, success=" + result);

        // The subclass hook runs before finish(), so it sees the result while the base runnable is
        // still active.
        onSuccess(result);

        finish();

        // 如果是中转文件（文件名包含.copy），上传完成后删除文件
        if (logFile.getName().contains(".copy")) {
            // The deletion runs whether or not the upload succeeded; its result is only logged.
            boolean deleted = logFile.delete();
            Log.d(TAG, "temp copy file delete " + (deleted ? "ok" : "fail") + ": " + logFile.getAbsolutePath());
        }

    }

    public void setUrl(String url) {
        this.mUploadLogUrl = url;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    private boolean doSendFileByAction(File file) {
        boolean result;
        try {
            Log.d(TAG, "doSendFileByAction begin, url=" + mUploadLogUrl);
            // Ownership of this stream passes to doPostRequest, which closes it in its finally
            // block.
            InputStream inputData = new FileInputStream(file);
            byte[] backData = doPostRequest(mUploadLogUrl, inputData, headers);
            Log.d(TAG, "doSendFileByAction backData=" + (backData == null ? "null" : ("len=" + backData.length)));
            result = handleSendLogBackData(backData);
        } catch (Throwable e) {
            Log.e(TAG, "doSendFileByAction error", e);
            result = false;
        }
        return result;
    }

    /**
     * HTTP 简易 POST 上传实现：
     * 1) 打开连接，设置超时、逻辑头
     * 2) 将输入流以二进制形式写入请求体
     * 3) 可选计算前置预览与 MD5 用于排障对齐
     * 4) 返回响应体字节数组（200）或 null（失败）
     */
    private byte[] doPostRequest(String urlStr, InputStream inputData, Map<String, String> headers) {

        URL url;
        byte[] result = null;
        HttpURLConnection urlConn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        int len = -1;
        // buffer 为上传使用的读缓冲，responseBuffer 为接收响应使用的写缓冲
        final int BUFFER_SIZE = 2048;
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream responseBuffer = null;

        try {
            // The URL is parsed on each call, so a changed mUploadLogUrl applies from the next
            // upload onward.
            url = new URL(urlStr);
            long start = System.currentTimeMillis();
            Log.d(TAG, "HTTP POST begin, url=" + urlStr);
            urlConn = (HttpURLConnection) url.openConnection();

            // 将业务方提供的头部逐一写入连接
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConn.addRequestProperty(entry.getKey(), entry.getValue());
                Log.d(TAG, "header: " + entry.getKey() + "=" + entry.getValue());
            }


            // 设置超时时间
            int connectTimeout = 15000;
            int readTimeout = 15000;
            urlConn.setReadTimeout(readTimeout);
            urlConn.setConnectTimeout(connectTimeout);
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");
            Log.d(TAG, "timeouts: conn=" + connectTimeout + "ms, read=" + readTimeout + "ms");

            // Obtaining the output stream connects, so the headers, timeouts and method must all
            // be set above this line, because HttpURLConnection rejects those changes once it is
            // connected.
            outputStream = urlConn.getOutputStream();

            // 边写边统计：总字节数 + 前 4KB 预览 + MD5
            long totalBytes = 0;
            java.io.ByteArrayOutputStream previewBuffer = new java.io.ByteArrayOutputStream();
            java.security.MessageDigest md5 = null;
            try {
                md5 = java.security.MessageDigest.getInstance("MD5");
            } catch (Throwable ignore) {}
            while ((len = inputData.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                totalBytes += len;
                // 收集前 4KB 预览
                if (previewBuffer.size() < 4096) {
                    int remain = 4096 - previewBuffer.size();
                    previewBuffer.write(buffer, 0, Math.min(len, remain));
                }
                // When MD5 is unavailable, md5 stays null and the logged digest is an empty
                // string, while the upload itself continues.
                if (md5 != null) md5.update(buffer, 0, len);
            }
            outputStream.flush();
            Log.d(TAG, "request bytes written=" + totalBytes);
            // The preview and digest logging is guarded so that a failure there cannot abort a
            // request whose body has already been sent.
            try {
                byte[] pre = previewBuffer.toByteArray();
                String hex = bytesToHex(pre);
                String md5hex = md5 == null ? "" : bytesToHex(md5.digest());
                Log.d(TAG, "upload preview(<=4KB hex)=" + hex);
                Log.d(TAG, "upload md5=" + md5hex);
            } catch (Throwable ignore) {}

            int status = urlConn.getResponseCode();
            Log.d(TAG, "HTTP POST responseCode=" + status);
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // goes to the error branch and yields null.
            if (status == HttpURLConnection.HTTP_OK) {
                // 成功：读取响应体到本地内存，供后续解析
                responseBuffer = new ByteArrayOutputStream();
                inputStream = urlConn.getInputStream();
                while ((len = inputStream.read(buffer)) != -1) {
                    responseBuffer.write(buffer, 0, len);
                }
                result = responseBuffer.toByteArray();
                Log.d(TAG, "response body length=" + (result == null ? 0 : result.length));
            } else {
                // 失败：尝试读取错误流用于日志定位
                InputStream erroStream = null;
                try {
                    // getErrorStream returns null when the server sent no error body, which is why
                    // the body is logged as null in that case.
                    erroStream = urlConn.getErrorStream();
                    String err = erroStream != null ? streamToString(erroStream) : null;
                    Log.e(TAG, "HTTP error, code=" + status + ", body=" + err);
                } finally {
                    if (erroStream != null) {
                        try { erroStream.close(); } catch (IOException ignore) {}
                    }
                }
                // 失败时明确返回 null，调用方据此判定失败
                result = null;
            }
        } catch (ProtocolException e) {
            // Only these three checked exceptions are handled here; runtime exceptions propagate
            // to doSendFileByAction, and the finally block still releases the resources.
            Log.e(TAG, "ProtocolException", e);
            result = null;
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException", e);
            result = null;
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            result = null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close outputStream error", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close inputStream error", e);
                }
            }
            if (inputData != null) {
                try {
                    inputData.close();
                } catch (IOException e) {
                    Log.e(TAG, "close inputData error", e);
                }
            }
            if (urlConn != null) urlConn.disconnect();
            Log.d(TAG, "HTTP POST end");
        }
        return result;
    }

    /**
     * The bytes are decoded with the platform default charset, and the whole error body is read
     * into memory.
     */
    private String streamToString(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = -1;
        byte[] buff = new byte[2048];
        while ((i = is.read(buff)) != -1) {
            bo.write(buff, 0, i);
        }
        return new String(bo.toByteArray());
    }

    // 简单的 bytes -> hex 转换
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, so an n-byte array gives a 2n-character
        // string; for example, 0x0A gives "0a".
        if (bytes == null) return "";
        char[] HEX = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte such as -1 into 255, so v >>> 4 is at most 15 and always
            // a valid HEX index, giving "ff".
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * A null or empty body yields false, while a body that is not valid JSON throws a
     * JSONException, which the caller converts to false.
     */
    private boolean handleSendLogBackData(byte[] backData) throws JSONException {
        if (backData != null) {
            Log.d(TAG, "日志上传handleSendLogBackData：" + backData.length);
            final String data = new String(backData);
            Log.d(TAG, "日志上传handleSendLogBackData：" + data);

            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                // code 字段为 200 视为成功
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty hook that receives the upload outcome before finish(); subclasses override it to react
     * to success or failure.
     */
    protected void onSuccess(boolean success){

    }
}
