/*
 * Formats playback times: formatMs turns milliseconds into a zero-padded clock string, and
 * getDateTimeFromMillisecond gives a compact date-time stamp.
 */
package evsaVan.wxzhibo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
    public static String formatMs(long msTime) {
        // Leftover milliseconds are truncated, and the hours part is omitted under one hour: 65000
        // gives 01:05 and 3725000 gives 01:02:05.
        int totalSeconds = (int) (msTime / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped at 24, so 90000000 ms gives 25:00:00.
        int hours = totalSeconds / 3600;

        StringBuilder stringBuilder = new StringBuilder("");
        //hours > 9 时显示两位小时
        if(hours > 9){
            stringBuilder.append(hours);
            stringBuilder.append(":");
        }
        else if (hours > 0) {
            //hours > 0 < 10时补零显示小时
            stringBuilder.append("0");
            stringBuilder.append(hours);
            stringBuilder.append(":");
        }

        if (minutes > 9)
        {
            //minutes > 9 时显示两位分钟
            stringBuilder.append(minutes);
            stringBuilder.append(":");
        }
        else if(minutes > 0)
        {
            //minutes > 0  < 10 时补零显示分钟
            stringBuilder.append("0");
            stringBuilder.append(minutes);
            stringBuilder.append(":");
        } else {
            stringBuilder.append("00");
            stringBuilder.append(":");
        }


        if(seconds > 9){
            stringBuilder.append(seconds);
        }
        else if(seconds > 0)
        {
            //seconds > 0  < 10 时补零显示秒数
            stringBuilder.append("0");
            stringBuilder.append(seconds);
        } else {
            stringBuilder.append("00");
        }

        return stringBuilder.toString();
    }

    public static String getDateTimeFromMillisecond(Long millisecond) {
        // Hours, minutes, seconds and milliseconds run together with no separator, in the device's
        // default time zone; a null argument throws NullPointerException when unboxed.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmssSSS");
        return simpleDateFormat.format(new Date(millisecond));
    }
}
