package com.solrotix.radio.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility method to help deal with date and time. This should includes two main parts
 *      - How the newly modified time stamp look like, as dependent on different scenario.
 *      - Calculator that provide date and time related info, such as how much at most two
 *                  dates are apart from each other based on a calendar.
 */
public class TimeUtils {
    private static final String TAG = "TimeUtils";

    // defines the format supported in the scenario where a time stamp has to be presented to user
    public static final int FEED_FORMAT                    = 0;
    public static final int UPDATED_FORMAT                 = 1;
    public static final int NOW_PLAYING_FORMAT             = 2;
    public static final int NOW_PLAYING_CLIP_FORMAT        = 3;
    public static final int NOW_PLAYING_CLIPS_OUT_FORMAT   = 4;
    public static final int CLIP_LIST_FORMAT               = 5;

    /**
     * All formats use the device default locale, so day names, month names and AM/PM follow the
     * device language. Z expects a numeric offset such as -0500.
     */
    private static final SimpleDateFormat sFeedDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

    private static final SimpleDateFormat sNowPlayingFormat = new SimpleDateFormat(
            "h:mm a", Locale.getDefault());

    private static final SimpleDateFormat sUpdatedFormat = new SimpleDateFormat(
            "EEEE, MMM dd", Locale.getDefault());

    private static final SimpleDateFormat sNowPlayingClipFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.getDefault());

    private static final SimpleDateFormat sNowPlayingClipOutFormat = new SimpleDateFormat(
            "EEEE MMMMM dd", Locale.getDefault());

    private static final SimpleDateFormat sClipListFormat = new SimpleDateFormat(
            "MM/dd", Locale.getDefault());

    /**
     * Gets device's current date and time at invocation moment
     */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }

    /**
     * Only FEED_FORMAT and NOW_PLAYING_CLIP_FORMAT are parsed; any other value returns null
     * without parsing.
     */
    public static synchronized Date parseDate(String time, int inputFormat) throws ParseException {
        Date date = null;
        switch (inputFormat) {
            case FEED_FORMAT:
                date = sFeedDateFormat.parse(time);
                break;
            case NOW_PLAYING_CLIP_FORMAT:
                date = sNowPlayingClipFormat.parse(time);
                break;
            default: break;
        }
        return date;
    }

    /**
     *
     * @param timeStamp - timeStamp that needs to be processed
     * @param outputFormat - output format
     */
    public static String formatDate(long timeStamp, int outputFormat) {
        // Only UPDATED, NOW_PLAYING, NOW_PLAYING_CLIPS_OUT and CLIP_LIST are formatted; any other
        // value returns null. The long is formatted as epoch milliseconds.
        String formatted = null;
        switch (outputFormat) {
            case UPDATED_FORMAT:
                formatted = sUpdatedFormat.format(timeStamp);
                break;
            case NOW_PLAYING_FORMAT:
                formatted = sNowPlayingFormat.format(timeStamp);
                break;
            case NOW_PLAYING_CLIPS_OUT_FORMAT:
                formatted = sNowPlayingClipOutFormat.format(timeStamp);
                break;
            case CLIP_LIST_FORMAT:
                formatted = sClipListFormat.format(timeStamp);
                break;
            default:
                break;
        }
        return formatted;
    }

    /**
     * Gets a date/time and formate it based on the requirement of the UI.
     *
     *
     * @param time time stamp we want to format
     * @return formatted time stamp
     */

    public static String reFormatDate(String time, int inputFormat, int outputFormat) {
        String formatted = null;
        Date date = null;
        try {
            date = parseDate(time, inputFormat);
        } catch (ParseException e) {
            // A string that fails to parse gives null, not an exception.
            return formatted;
        }
        long ts = date.getTime();
        formatted = formatDate(ts, outputFormat);
        return formatted;
    }

    public static String timeToHour(String time) {
        return null;
    }


    /**
     * This method is called to determine how much time is elapsed since this time
     */
    public static String toTimeSinceString(long time)
    {
        final int SECOND = 1;
        final int MINUTE = SECOND * 60;
        final int HOUR = MINUTE * 60;
        final int DAY = HOUR * 24;

        Calendar cal = java.util.Calendar.getInstance();
        long now = cal.getTimeInMillis();

        // The difference is in whole seconds, matching the constants above. It is elapsed time,
        // not calendar days: 23 hours ago reads "Updated Today". For example, 259200 / 86400 = 3
        // gives "Updated 3 Days Ago". A time in the future gives a negative difference and reads
        // "Updated Today".
        long diff = (now - time)/1000;
        if (diff < DAY) {
            return "Updated Today";
        } else if (diff < DAY * 2) {
            return "Updated Yesterday";
        } else if (diff < DAY * 30) {
            return "Updated " + diff/DAY + " Days Ago";
        } else {
            return "Updated Over A Month Ago";
        }
    }

    /**
     * This method determines what is the epoch/UNIX time for a month ago
     */
    public static long getOneMonthAgo() {
        // Always 2678400 seconds back, whatever the length of the current calendar month.
        return getEpochInSeconds() - getSecondsInMonth();
    }

    /**
     * This method returns epoch/UNIX time, which is the number of seconds elapsed
     * since midnight January 1, 1970 UTC.
     */
    public static long getEpochInSeconds() {
        return java.lang.System.currentTimeMillis()/1000;
    }

    /**
     * Defines a month size to be 31 days, sequals 2678400
     */
    public static long getSecondsInMonth() {
        // 31 * 86400 = 2678400, computed as int without overflow.
        return 31 * 24 *60 * 60;
    }




}
