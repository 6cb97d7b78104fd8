/*
 * Gives Logcat-style d/e/i/v/w/wtf methods that each format an entry with getLogMsg and append it
 * to one static bounded queue of capacity 1000. That queue is shared by every caller and thread.
 * Each entry is copied to Logcat only while StatLogger.debugEnabled is set. getUserLog exposes the
 * queue so other code can read the collected entries.
 */
package com.mivaro.statistics;

import android.util.Log;

import com.mivaro.statistics.tools.BoundedQueue;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.StatisticsUtils;

/**
 * 日志接口：d、e、i、v、w、wtf <br/>
 * 写入本地日志缓存，调试模式下同时输出到Logcat
 */
public final class CloudytraceLog {
    //定义本地日志缓存的容量
    private static BoundedQueue<String> userLog = new BoundedQueue<String>(1000);

    public static void d(String ID, String message) {
        // The entry is queued before the debug check, so the local cache records every call
        // whether or not Logcat output is on.
        getUserLog().add(getLogMsg("D", ID, message));
        if (StatLogger.debugEnabled) {
            Log.d(ID, message);
        }
    }

    public static void e(String ID, String message) {
        getUserLog().add(getLogMsg("E", ID, message));
        if (StatLogger.debugEnabled) {
            Log.e(ID, message);
        }
    }

    public static void i(String ID, String message) {
        getUserLog().add(getLogMsg("I", ID, message));
        if (StatLogger.debugEnabled) {
            Log.i(ID, message);
        }
    }

    public static void v(String ID, String message) {
        getUserLog().add(getLogMsg("V", ID, message));
        if (StatLogger.debugEnabled) {
            Log.v(ID, message);
        }
    }

    public static void w(String ID, String message) {
        getUserLog().add(getLogMsg("W", ID, message));
        if (StatLogger.debugEnabled) {
            Log.w(ID, message);
        }
    }

    /**
     * The level tag here is "WTF", three letters, while the other methods use one letter.
     */
    public static void wtf(String ID, String message) {
        getUserLog().add(getLogMsg("WTF", ID, message));
        if (StatLogger.debugEnabled) {
            Log.wtf(ID, message);
        }
    }

    public static String getLogMsg(String level, String ID, String message) {
        StringBuffer stringbuffer = new StringBuffer();
        String currentDateTime = StatisticsUtils.currentDateTime();
        // Builds "time(pid) level/ID message". For example, level "D", ID "Net", message "ok" in
        // process 1234 gives "<time>(1234) D/Net ok", with the time from
        // StatisticsUtils.currentDateTime.
        stringbuffer.append(currentDateTime).append("(").append(android.os.Process.myPid()).append(") ").append(level).append('/').append(ID).append(" ").append(message);
        return stringbuffer.toString();
    }

    /**
     * This returns the queue reference itself, so anything a caller adds or removes changes the
     * shared cache.
     */
    public static BoundedQueue<String> getUserLog() {
        return userLog;
    }


}
