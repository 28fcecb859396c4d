package com.solrotix.radio.util;

import android.os.Build;

import java.text.MessageFormat;

public class UIUtils {
    /**
     * Check if the current device is post honeycomb
     * @return true if this device is running post 3.0(SDK 11)
     */
    public static boolean isPostHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Check if the current device is post eclair
     * @return true is running SDK 8 or above
     */
    public static boolean isPostEclair() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Check if this is Gingerbread or GingerbreadMR1
     * @return true if running SDK 9 or 10
     */
    public static boolean isGingerbread() {
        // Exact match: true only for SDK 9 and 10, false for 8 and below and for 11 and above.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Progress string used with humanReadableByteCount method. Returns size downloaded
     *  and the total download size
     * @param total Total download size
     * @param current Current download size
     * @return progressString with a format like "1.5 MB/3.0 MB"
     */
    public static String buildDownloadString(long total, long current) {
        // Current comes before total, e.g. 1.5 MB of 3.0 MB gives "1.5 MB/3.0 MB".
        return new StringBuilder()
                            .append(humanReadableByteCount(current))
                            .append("/")
                            .append(humanReadableByteCount(total))
                                    .toString();
    }

    /**
     * Converts the value passed to a readable percent. 0-100%
     * @param total Total value
     * @param current Current Value
     * @return String representation of the current/total. ie. 54% or 21%
     */
    public static String humanReadablePercent(int total, int current) {
        // A total of 0 gives "0%" and avoids dividing by zero. The #% pattern multiplies by 100
        // and shows a whole number: 27 of 50 gives "54%".
        float percent = total == 0 ? 0 : (float)current/(float)total;
        return MessageFormat.format("{0,number,#%}", percent);
    }

    /**
     * Convert bytes value to bytes, KB, MB, etc
     * @param bytes amount of bytes
     * @return String a human readable representation
     */
    public static String humanReadableByteCount(long bytes) {
        final int unit = 1024;
        // Values below 1024 print as plain bytes, e.g. "512 B".
        if (bytes < unit) return bytes + " B";
        // The exponent is floor(log base 1024 of bytes): 1536 gives exponent 1 and "1.5 KB",
        // 3145728 gives exponent 2 and "3.0 MB". Long.MAX_VALUE gives 6, the last letter, E.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "KMGTPE".charAt(exp-1) + "";
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
