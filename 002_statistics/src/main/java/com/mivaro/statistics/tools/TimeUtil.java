/*
 * Formats the current local time as a 17-digit string, year through milliseconds with no
 * separators, building a new formatter on each call.
 */
package com.mivaro.statistics.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TimeUtil {
    public static String currentTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Calendar calendar = Calendar.getInstance();
        return formatter.format(calendar.getTimeInMillis());
    }
}
