/*
 * Encrypts a password sent from Dart over a method channel and returns it as Base64 text.
 * registerWith binds one handler to the channel, and onMethodCall sends "passwordAes" calls to
 * cipherOperation, which runs AES with the fixed key. Any failure goes back as an empty string,
 * not a channel error.
 */
package aesEncode;

import android.app.Activity;
import android.util.Base64;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncodePlugin implements MethodChannel.MethodCallHandler {

    public static final String CHANNEL = "xinAnLi";
    private static final String KEY = "YOUR_AES_KEY_16B";
    /**
     * Static and reassigned on each registerWith call, so only the latest engine's channel is
     * held.
     */
    static MethodChannel methodChannel;

    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        AesEncodePlugin instance = new AesEncodePlugin();
        methodChannel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method.equals("passwordAes")) {
                String password = (String) call.arguments;
                // PKCS5 padding rounds up to whole 16-byte blocks, e.g. a 5-byte password gives 16
                // bytes (24 Base64 chars) and a 16-byte one gives 32; trim removes the newline
                // Base64.DEFAULT appends.
                result.success(Base64.encodeToString(cipherOperation(password,Cipher.ENCRYPT_MODE), Base64.DEFAULT).trim());
            } else {
                result.notImplemented();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null or non-string argument also ends here, through the cast or getBytes
            // exception, so Dart sees "" for every failure.
            result.success("");
        }
    }

    /**
     * AES/CBC/PKCS5Padding with KEY used as both key and IV.
     *
     * @param encryStr     字符串，按 utf-8 转为字节
     * @param enCode       1 ：加密 2：解密
     * @return 处理后的字节
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     */
    public static byte[] cipherOperation(String encryStr,
                                         int enCode)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidAlgorithmParameterException {

        byte[] encryptydata = encryStr.getBytes("utf-8");

        // These UTF-8 bytes must be 16, 24 or 32 long for an AES key and exactly 16 for the CBC
        // IV, or init throws.
        byte[] key = KEY.getBytes("utf-8");
        byte[] iv = KEY.getBytes("utf-8");

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        cipher.init(enCode, keySpec, ivSpec);
        return cipher.doFinal(encryptydata);
    }

}
