/*
 * Makes sure the crash directory under the app's private files directory exists, then passes its
 * path to the native handler; the static path helper lets other code find the same directory.
 */
package com.mivaro.statistics.funtion;

import android.content.Context;

import java.io.File;

/**
 * Native崩溃捕获（JNI，库 libCloudytraceNativeCrash）：崩溃信息写入 getNativeDirectoryName 目录，下次启动由
 * NativeCrashSender 上传
 */
public final class NativeCrashHandler {

    public static String getNativeDirectoryName(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "nativecrash";
    }

    public void registerForNativeCrash(Context context) {
        String dir = getNativeDirectoryName(context);
        // Also creates missing parents, and leaves an existing directory as it is.
        new File(dir).mkdirs();
        nativeRegister(dir);
    }

    private native boolean nativeRegister(String crashDirectory);
}
