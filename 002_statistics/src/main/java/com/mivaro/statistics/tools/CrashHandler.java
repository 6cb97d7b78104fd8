/*
 * Catches uncaught exceptions process-wide once install has run, and keeps the previous default
 * handler so that non-null crashes are still passed on to it. In report mode 1 or 2 it first
 * gathers app version and android.os.Build fields into a map. It then stores them with the stack
 * trace as one timestamped Base64 record under crash_data in the shared ConfigStore and sets the
 * session type to 2. A null throwable skips all of this and ends the process directly.
 */
package com.mivaro.statistics.tools;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 崩溃日志 FileName: CrashHandler
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /** CrashHandler实例 */
    private static CrashHandler instance = new CrashHandler();
    /** 系统默认的UncaughtException处理类 */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /** 保存设备的信息 */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * 安装CrashHandler.
     */
    public final void install() {
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     * 
     * @param thread
     * @param ex
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // Without a throwable there is nothing to record or forward, so the process is killed
        // after a three-second pause.
        if (ex == null) {
            // 没有异常对象时直接结束进程
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            return;
        }
        int mode = StatisticsManager.getInstance().getReportMode();
        // Other modes record nothing and go straight to the saved handler.
        if (mode == 1 || mode == 2) {
            // 手机版本名和版本号保存
            collectDeviceInfo();
            // 保存错误报告
            writeCrashLog(ex);
            // The session type is changed only after the crash record is stored.
            StatisticsManager.getInstance().changeSessionType(2);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }
        }
        // 交给系统默认的异常处理器处理
        defaultHandler.uncaughtException(thread, ex);
    }

    /**
     * 收集设备参数信息
     */
    private void collectDeviceInfo() {
        PackageInfo pi = null;
        try {
            pi = StatisticsManager.getInstance().getPackageInfo(PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A null versionName is stored as the text "null".
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                params.put("versionName", versionName);
                params.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Every declared Build field is read through reflection with a null target; fields whose
        // value cannot be read or is null throw and are skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                params.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * 将设备信息和错误堆栈以"时间戳|Base64内容"的形式保存到本地配置中
     * 
     * @param throwable
     */
    private void writeCrashLog(final Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        // Writes one key=value line per map entry, in HashMap order, which is unspecified.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        sb.append("----------\n");
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        // Each cause in the chain is then printed as its own full trace after the main one.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);

        try {
            ConfigStore store = StatisticsManager.getInstance().getStore();
            StringBuilder record = new StringBuilder(TimeUtil.currentTimestamp()).append("|");
            String fileString = sb.toString();
            // Base64.DEFAULT inserts line breaks into the encoded text, so the stored record spans
            // several lines.
            String encoded = new String(Base64.encode(fileString.getBytes(), Base64.DEFAULT));
            record.append(encoded);
            // putValue replaces any earlier crash_data, so only the latest crash is kept.
            store.putValue("crash_data", record.toString());
        } catch (Exception e) {
        }
    }
}
