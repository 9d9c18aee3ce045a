/*
 * Checks the xinAnLi channel's passwordAes answer by decrypting it back to the input with the
 * plugin's own key. A non-string argument must answer an empty string, and an unknown method must
 * come back as not implemented.
 */
package aesEncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import testutil.StartedApp;

public class AesEncodePluginTest extends StartedApp {
    @Test
    public void passwordAesAnswersTheBase64OfTheAesCipherText() throws Exception {
        // The mix of ASCII and Chinese text checks that the UTF-8 bytes survive the round trip.
        String cipherText = (String) call("xinAnLi", "passwordAes", "secret 密码").value;

        byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
        // The key is read by reflection from the plugin's private static KEY, so the test follows
        // any change to it.
        Field keyField = AesEncodePlugin.class.getDeclaredField("KEY");
        keyField.setAccessible(true);
        byte[] key = ((String) keyField.get(null)).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The same key bytes serve as both key and IV, with AES/CBC and PKCS5 padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] plain = cipher.doFinal(encrypted);
        assertEquals("secret 密码", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void aNonStringArgumentAnswersEmptyAndAnotherMethodIsNotImplemented() {
        assertEquals("", call("xinAnLi", "passwordAes", 42).value);
        // passwordMd5 is not a method this channel answers.
        assertTrue(call("xinAnLi", "passwordMd5", "secret").notImplemented);
    }
}
