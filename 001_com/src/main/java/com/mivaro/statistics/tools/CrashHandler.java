/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the handler it
 * replaced. When a crash arrives, collection is enabled and the log level is 1 or 2, it gathers
 * the app version and every readable `Build` field into `extras`. It then builds a report from
 * those entries, the exception and cause stack traces, and all thread stacks. The report is stored
 * as a pipe-delimited record under "crash_data", flushed, and given three seconds before the crash
 * is passed to the replaced handler. A Base64 logcat dump from the same crash is kept in static
 * state for `getCrashInfo`.
 */
package com.mivaro.statistics.tools;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.mivaro.statistics.config.SdkSetting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title：统计SDK
 * </p>
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Handler that was the default before `install`; each crash is passed on to it after
     * reporting, so the platform's own handling still runs, and it stays null if no default
     * existed.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Device and version entries filled by `collectCrashDeviceInfo` and written first in the
     * report; because the map lives on the instance, a later crash overwrites the same keys.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    /**
     * Base64 logcat dump from the last `saveCrashInfo` call; it is the empty string until a crash
     * has been saved in this process.
     */
    private static String crashInfo = "";

    /**
     * 绑定
     */
    public final void install() {
        // The previous default must be read before this handler replaces it, or this handler would
        // be stored as its own delegate.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // A null throwable produces no report and skips the previous handler: after a three-second
        // wait the process kills itself and exits with status 1.
        if (ex == null) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                StatLogger.logError("error : " + e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            return;
        }
        // Level 2 is the fallback when no setting is available; only levels 1 and 2 produce a
        // report.
        int logLevel = 2;
        SdkSetting settings = StatisticsService.getInstance().getSetting();
        if (settings != null) {
            logLevel = settings.getLogLevel();
        }
        if (StatisticsService.getInstance().isCollectEnabled()) {
            if (logLevel == 1 || logLevel == 2) {
                collectCrashDeviceInfo();
                saveCrashInfo(ex);
                // The flush and the following three-second sleep both run before control reaches
                // the previous handler, giving the queued data time to go out.
                StatisticsService.getInstance().flushData(2);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    StatLogger.logError("error : " + e);
                }
            }
        }
        // Delegation happens whether or not a report was saved.
        if (null != defaultHandler) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void collectCrashDeviceInfo() {
        try {
            PackageInfo packInfo = StatisticsService.getInstance().getPackageInfo();
            if (packInfo != null) {
                // A null version name is stored as the text "null", so the key is still present.
                String versionName = packInfo.versionName == null ? "null" : packInfo.versionName;
                String versionCode = packInfo.versionCode + "";
                extras.put("versionName", versionName);
                extras.put("versionCode", versionCode);
            }
        } catch (Exception e) {
            // package info is optional
        }
        // `Build` fields are static, so `get(null)` reads them; a field that throws, or holds null
        // (its `toString` then throws), is skipped by the catch.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                extras.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                // skip fields that cannot be read
            }
        }
    }

    private void saveCrashInfo(Throwable ex) {
        // Report layout: one "key=value" line per entry in `HashMap` order, a dashed separator,
        // then the stack trace of `ex` followed by one for each cause in the chain.
        StringBuffer file = new StringBuffer();
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            file.append(key + "=" + value + "\n");
        }
        file.append("----------\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        file.append(result);
        // The thread dump is appended to the encoded reason, while the logcat dump goes only to
        // `crashInfo` and not into the record.
        String dumpStack = StatisticsUtils.dumpAllThreadStacks();
        String dumpLogcat = DiagnosticUtils.dumpLogcat();
        crashInfo = StatisticsUtils.encodeBase64(dumpLogcat);
        StringBuffer buffer = null;
        try {
            buffer = new StringBuffer();
            // The record is "name|reason|thread", as buildCrashData reads it: the exception class,
            // the encoded report followed by all thread stacks, and the crashing thread, on which
            // this handler runs.
            buffer.append(ex.getClass().getName()).append('|');
            buffer.append(StatisticsUtils.encodeBase64(file.toString() + "----------\n" + dumpStack)).append('|');
            buffer.append(Thread.currentThread().getName());
            // `overwriteValue` replaces any earlier record, so only the latest crash is kept; a
            // failure here is only logged, so delegation still follows.
            String content = StatisticsService.getInstance().buildCrashData(buffer.toString());
            StatisticsService.getInstance().getCacheStore().overwriteValue("crash_data", content);
        } catch (Exception e) {
            StatLogger.logError("saveCrashInfo2File--errror", e);
        }
    }

    /**
     * @return the result of DumpLogcat
     */
    public static String getCrashInfo() {
        return crashInfo;
    }
}
