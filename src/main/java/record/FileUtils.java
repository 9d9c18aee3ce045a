/*
 * Opens a local file in another app. It picks a MIME type from the extension with OFUtils, wraps
 * the file in a content URI from this app's FileProvider, and starts a view intent.
 */
package record;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.evvilor.openFile.OFUtils;

import java.io.File;

/**
 * 功能描述：用手机里的其他应用打开文件
 */
public class FileUtils {

    public static void openF(Context context, File file) {
        String mimeType = OFUtils.newInstance().getMIMEType(file);
        // The authority must match the provider declared for this app, and the file must lie in a
        // path that provider shares; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context start the intent, and the read grant lets the
        // receiving app open the URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        context.startActivity(intent);
    }
}
