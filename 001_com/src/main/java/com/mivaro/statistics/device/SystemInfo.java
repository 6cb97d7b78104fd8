/*
 * Answers questions about the running app from ActivityManager and PackageManager: whether it is
 * in the background, and its label, channel meta-data, version name and version code. The
 * package-based getters share getPackageInfo, and each turns any failure into an empty string
 * instead of throwing.
 */
package com.mivaro.statistics.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivaro.statistics.tools.StatLogger;

import java.util.List;

/**
 * @描述: 系统信息
 */
public final class SystemInfo {

    /**
     * 判断当前程序是否处于后台
     *
     * @return 是否处于后台
     */
    public static boolean isAppInBackground(final Context context) {

        // A null process list is treated as foreground, so the method returns false.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        final int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == myPid) {
                StatLogger.logDebug("后台判断appProcess.importance=" + appProcess.importance);
                // Any importance other than foreground or visible counts as background. If this
                // pid is not in the list, the method also returns false.
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;

    }

    /**
     * 获取应用名称
     *
     * @return 应用名称
     */
    public static String getAppName(final Context context) {

        String appName;
        try {
            // Any failure, such as a missing package or label, yields "".
            appName = getPackageInfo(context).applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            appName = "";
        }
        return appName;

    }

    /**
     * 获取应用渠道信息
     *
     * @return 渠道信息
     */
    public static String getChannel(final Context context) {
        Object metaData;
        try {
            // Reads the channel from the application's meta-data. A missing meta-data bundle or
            // key throws a NullPointerException, which the catch turns into "".
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("Suning_MobAd_CHANNEL").toString();
        } catch (Exception e) {
            metaData = "";
        }
        return metaData.toString();

    }

    /**
     * 获取版本名称
     *
     * @return 版本名称
     */
    public static String getVersionName(final Context context) {

        String versionName;
        try {
            PackageInfo pi = getPackageInfo(context);
            versionName = pi.versionName;
        } catch (Exception e) {
            versionName = "";
        }
        return versionName;

    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public static String getVersionCode(final Context context) {

        String versionCode;
        try {
            PackageInfo pi = getPackageInfo(context);
            // The integer version code is returned as decimal text, or "" on failure.
            versionCode = String.valueOf(pi.versionCode);
        } catch (Exception e) {
            versionCode = "";
        }
        return versionCode;

    }

    /**
     * Looks up this app's own package with no extra flags. NameNotFoundException is left for each
     * caller to catch.
     */
    private static PackageInfo getPackageInfo(final Context context) throws PackageManager.NameNotFoundException {

        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

    }

}
