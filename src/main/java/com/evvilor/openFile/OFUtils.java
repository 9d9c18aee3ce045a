/*
 * Maps a file's extension to a MIME type so the file can be opened in another app. getMIMEType
 * takes the name from its last dot, lower-cases it, and looks it up in a fixed table of extension
 * and type pairs. It falls back to the generic type when nothing matches.
 */
package com.evvilor.openFile;

import java.io.File;
import java.util.Locale;

/**
 * 功能描述：文件的MIME类型（按扩展名）
 */
public class OFUtils {
    /**
     * 扩展名 -> MIME类型; an extension not listed gets the generic type.
     */
    private static final String[][] MIME_MAP_TABLE = {
            {".3gp", "video/3gpp"}, {".apk", "application/vnd.android.package-archive"},
            {".avi", "video/x-msvideo"}, {".bmp", "image/bmp"}, {".c", "text/plain"},
            {".conf", "text/plain"}, {".cpp", "text/plain"}, {".csv", "text/csv"},
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".gif", "image/gif"}, {".gz", "application/x-gzip"}, {".h", "text/plain"},
            {".htm", "text/html"}, {".html", "text/html"}, {".java", "text/plain"},
            {".jpeg", "image/jpeg"}, {".jpg", "image/jpeg"}, {".js", "application/x-javascript"},
            {".json", "application/json"}, {".log", "text/plain"}, {".m4a", "audio/mp4a-latm"},
            {".m4v", "video/x-m4v"}, {".mov", "video/quicktime"}, {".mp3", "audio/x-mpeg"},
            {".mp4", "video/mp4"}, {".mpeg", "video/mpeg"}, {".mpg", "video/mpeg"},
            {".ogg", "audio/ogg"}, {".pdf", "application/pdf"}, {".png", "image/png"},
            {".pps", "application/vnd.ms-powerpoint"}, {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".rar", "application/x-rar-compressed"}, {".rtf", "application/rtf"},
            {".tar", "application/x-tar"}, {".txt", "text/plain"}, {".wav", "audio/x-wav"},
            {".webp", "image/webp"}, {".wma", "audio/x-ms-wma"}, {".wmv", "audio/x-ms-wmv"},
            {".wps", "application/vnd.ms-works"}, {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".xml", "text/xml"}, {".zip", "application/zip"},
    };

    /**
     * Each call returns a new instance. It keeps no state, so every instance gives the same
     * answer.
     */
    public static OFUtils newInstance() {
        return new OFUtils();
    }

    /**
     * 根据文件扩展名获得对应的MIME类型
     */
    public String getMIMEType(File file) {
        // This is the result for a name with no dot and for an extension not in the table.
        String type = "*/*";
        String name = file.getName();
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        // The dot is kept so the value matches the table's keys. For "Report.PDF", dotIndex is 6
        // and end is ".pdf", which gives "application/pdf". Locale.ROOT keeps the lower-casing the
        // same on every device locale. A name ending in a dot gives ".", which matches nothing.
        String end = name.substring(dotIndex).toLowerCase(Locale.ROOT);
        // The whole string must match, so ".doc" never matches ".docx". The loop doesn't stop at a
        // match, but the keys are unique, so at most one pair applies.
        for (String[] pair : MIME_MAP_TABLE) {
            if (end.equals(pair[0])) {
                type = pair[1];
            }
        }
        return type;
    }
}
