/*
 * Wraps android.util.Log so that nothing is written unless the static debug flag is true;
 * GlobalContext.setContext sets that flag.
 */
package com.mivaro.maa.log;

import android.util.Log;

/**
 * 请求加速模块的日志，debug 打开时输出
 */
public class Logger {
    public static volatile boolean debug = false;

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg, Throwable e) {
        if (debug) {
            Log.e(tag, msg, e);
        }
    }
}
