// Stand-in for the applet plug-ins' file helper com.syvonix.mop.plugins.common.recorder.utils.FileUtils (outside code
// that no registry serves): only the members the plug-ins call.
package com.syvonix.mop.plugins.common.recorder.utils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public final class FileUtils {
    private FileUtils() {
    }

    /** True when dirPath is a folder now, made here if it was missing. */
    public static boolean createOrExistsDir(String dirPath) {
        if (dirPath == null || dirPath.trim().isEmpty()) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /** The time now, in the format given. */
    public static String getNowString(DateFormat format) {
        return format.format(new Date());
    }
}
