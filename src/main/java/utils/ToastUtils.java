/*
 * Shows a message as a short toast in the given context.
 */
package utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 功能描述：短提示
 */
public class ToastUtils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
