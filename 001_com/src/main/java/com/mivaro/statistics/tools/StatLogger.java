/*
 * Static logging helpers over android.util.Log, all under one tag. Every method writes only while
 * debugEnabled is true, and most of them wrap the text through formatMessage first.
 */
package com.mivaro.statistics.tools;

import android.content.Context;
import android.util.Log;

public final class StatLogger {

    public static boolean debugEnabled = false;

    public static String logTag = "Statistics_cloudytrace";

    private static BoundedQueue<String> recentLogs = new BoundedQueue<String>(1000);

    private static String formatMessage(String message) {
        // Puts the text inside brackets after a fixed prefix: "x" becomes "[StatisticsLog][x]: ".
        return String.format("[StatisticsLog][%s]: ", message);
    }

    public static void logDebug(String message) {
        if (debugEnabled)
            Log.d(logTag, formatMessage(message));
    }

    public static void logError(Throwable throwable) {
        if (debugEnabled)
            Log.e(logTag, formatMessage(Log.getStackTraceString(throwable)));
    }

    public static void logError(String message) {
        if (debugEnabled)
            Log.e(logTag, formatMessage(message));
    }

    public static void logError(String message, Throwable throwable) {
        if (debugEnabled)
            Log.e(logTag, formatMessage(message + "\n" + Log.getStackTraceString(throwable)));
    }

    public static void logVerbose(String message) {
        if (debugEnabled)
            Log.v(logTag, formatMessage(message));
    }

    public static void logInfo(String message) {
        if (debugEnabled)
            Log.i(logTag, formatMessage(message));
    }

    public static void logErrorWithContext(Context context, String message) {
        if (debugEnabled) {
            // Prefixes the caller's class name instead of using formatMessage; context must not be
            // null when debugging is on, because its class is read.
            String canonicalName = context.getClass().getCanonicalName();
            Log.e(logTag, canonicalName + ":" + message);
        }
    }

}
