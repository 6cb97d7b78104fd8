/*
 * Reads device state through Android system services and maps it to display strings.
 * getOperatorName classifies the SIM by IMSI prefix, getNetworkType maps the active connection to
 * one of the NetworkType strings, and isAppInForeground checks the importance of the current
 * process. The three static methods are independent of each other and each needs only a Context to
 * look up its service. getOperatorName and getNetworkType catch permission errors and fall back to
 * a default string, while isAppInForeground returns false when it cannot find the process.
 */
package com.mivaro.maa.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.mivaro.maa.log.Logger;

import java.util.List;

/**
 * 获取运营商信息和网络信息
 */
public final class NetworkInfoUtils {
    /**
     * Log tag passed to Logger.log by every method in this class.
     */
    private static final String TAG = "MAA";
    /**
     * 运营商类型
     * <p>
     */
    public final static class Operator {
        /**
         * 中国移动
         */
        public static String CHINA_MOBILE = "中国移动";
        /**
         * 中国联通
         */
        public static String CHINA_UNICOM = "中国联通";
        /**
         * 中国电信
         */
        public static String CHINA_TELECOM = "中国电信";
        /**
         * 其他运营商
         */
        public static String OTHER = "其他";
    }
    
    /**
     * 
     * 网络信息
     * <p>
     */
    public final static class NetworkType {

        /**
         * Wifi网络
         */
        public static String WIFI = "WIFI";
        /**
         * 2G网络
         */
        public static String NET_2G = "2G";

        /**
         * 3G网络
         */
        public static String NET_3G = "3G";

        /**
         * 4G网络
         */
        public static String NET_4G = "4G";
        /**
         * 其他网络
         */
        public static String OTHER = "其他";
        /**
         * 无网络或获取失败
         */
        public static String EMPTY = "";
    }
    /**
     * 功能描述: 返回运营商的类型
     * 根据IMSI的前5位(MCC+MNC)判断：46000、46002为中国移动，46001为中国联通，46003为中国电信，其余为其他
     */
    public static String getOperatorName(Context context){
        // Looks up the telephony service, reads the IMSI and compares its leading digits against
        // fixed prefixes to pick one of the Operator strings.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Starting from OTHER means an unreadable IMSI and an unmatched prefix both return OTHER.
        String providers = Operator.OTHER;
        String imsi = null;
        try {
            // getSubscriberId throws SecurityException when the app lacks phone-state permission.
            // That exception is logged, imsi stays null, and the method returns OTHER.
            imsi = telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            Logger.log(TAG, "---getProvidersName called---SecurityException");
        }
        if (null == imsi){
             return providers;
        }else{
            // Only the prefix is compared, so an IMSI beginning 46002 returns CHINA_MOBILE while
            // one beginning 46005 stays OTHER.
            if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                providers = Operator.CHINA_MOBILE;
            } else if (imsi.startsWith("46001")) {
                providers = Operator.CHINA_UNICOM;
            } else if (imsi.startsWith("46003")) {
                providers = Operator.CHINA_TELECOM;
            }
            
        }
        Logger.log(TAG, "---getProvidersName called---IMSI=" + imsi);
        return providers;
    }
    /**
     * 功能描述: 判定当前进程是否处于后台
     * 当前进程的importance既不是前台也不是可见时返回true；找不到当前进程时返回false
     */
    public static boolean isAppInForeground(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list returns false, and so does a list in which this process is missing.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the entry whose pid equals this process's pid is examined, and the first match
            // decides the result.
            if (appProcess.pid == android.os.Process.myPid()) {
                Logger.log(TAG, "后台判断appProcess.importance=" + appProcess.importance);
                // IMPORTANCE_FOREGROUND or IMPORTANCE_VISIBLE gives false, and any other
                // importance gives true, so true means the process is neither in front nor
                // visible.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 功能描述: 获取网络状态
     */
    public static String getNetworkType(Context context) {
        // Remains EMPTY when there is no active network, when that network is neither connected
        // nor connecting, or when an exception is caught before a type is chosen.
        String netType = NetworkType.EMPTY;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting is treated as connected and classified.
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                return netType;
            }
            // Connection types other than Wi-Fi and mobile, such as Ethernet, fall through to
            // OTHER.
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NetworkType.WIFI;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                int nSubType = networkInfo.getSubtype();
                // Maps the mobile subtype to a generation string. For example, NETWORK_TYPE_HSPAP
                // gives NET_3G and NETWORK_TYPE_LTE gives NET_4G, while any subtype not listed,
                // including NETWORK_TYPE_UNKNOWN, gives OTHER.
                switch (nSubType) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = NetworkType.NET_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = NetworkType.NET_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = NetworkType.NET_4G;
                    break;
                default:
                    netType = NetworkType.OTHER;
                    break;
                }
            } else{
                netType = NetworkType.OTHER;
            }
        }catch (SecurityException e){
            Logger.log(TAG, "权限错误，请添加权限android.permission.ACCESS_NETWORK_STATE");
        }catch (Exception e) {
            Logger.log(TAG, "获取网络状态发送异常");
        }
        return netType;
    }
}
