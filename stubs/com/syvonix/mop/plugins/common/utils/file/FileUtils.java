// Stand-in for the applet plug-ins' file helper com.syvonix.mop.plugins.common.utils.file.FileUtils (outside code
// that no registry serves): only the members the plug-ins call, the same as the recorder's FileUtils.
package com.syvonix.mop.plugins.common.utils.file;

import java.text.DateFormat;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean createOrExistsDir(String dirPath) {
        return com.syvonix.mop.plugins.common.recorder.utils.FileUtils.createOrExistsDir(dirPath);
    }

    public static String getNowString(DateFormat format) {
        return com.syvonix.mop.plugins.common.recorder.utils.FileUtils.getNowString(format);
    }
}
