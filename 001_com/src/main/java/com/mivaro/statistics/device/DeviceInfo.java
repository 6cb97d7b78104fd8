/*
 * Gathers device, memory, CPU and network facts from Android system services, /proc files and
 * network interfaces, and returns them as plain strings or numbers for statistics reporting. Each
 * method is static and stands alone, and most catch their own failures and fall back to an empty
 * string, 0, -1 or a default label. hasPermission is consulted before telephony, Wi-Fi and network
 * queries, but a missing permission is only logged and the query is still attempted. getDeviceId
 * also writes the ANDROID_ID into the given LocalDataStore under the key "androidID".
 */
package com.mivaro.statistics.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.tools.StatLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * @描述: 设备与网络信息
 */
public final class DeviceInfo {

    /**
     * Operator labels returned by getProvidersName; OPERATOR_OTHER is the default when the
     * subscriber ID is missing or unrecognised.
     */
    public static final class Operator {
        public static String OPERATOR_OTHER = "其他";
        public static String OPERATOR_CMCC = "中国移动";
        public static String OPERATOR_CT = "中国电信";
        public static String OPERATOR_CU = "中国联通";
    }

    /**
     * Labels returned by getNetworkType; UNKNOWN is the empty string and is kept when there is no
     * active connection.
     */
    public static final class NetworkType {
        public static String UNKNOWN = "";
        public static String NETWORK_2G = "2G";
        public static String NETWORK_3G = "3G";
        public static String NETWORK_4G = "4G";
        public static String NETWORK_WIFI = "WIFI";
        public static String NETWORK_OTHER = "其他";
    }

    /**
     * 系统内存
     */
    public static String[] getSystemMemory(final Context context) {

        // 得到ActivityManager
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 创建ActivityManager.MemoryInfo对象
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 取得系统现在内存状态
        mActivityManager.getMemoryInfo(mi);
        // The formatted string is only logged. The value returned to callers is availMem / 1024,
        // i.e. kilobytes, so 2147483648 bytes becomes "2097152".
        String availMem = Formatter.formatFileSize(context, mi.availMem);
        String availMemStr = String.valueOf(mi.availMem / 1024);

        StatLogger.logDebug("---getSystemMemory called---availMem=" + availMem);

        // Lines here look like "MemTotal:   N kB". Splitting on whitespace gives [label, N, "kB"],
        // so index 1 is the size in kB.
        String path = "/proc/meminfo";// 系统内存信息文件
        long totalSize = 0;
        // freeSize appears only in the log line; it is not part of the returned array.
        int freeSize = 0;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path), 8192);
            String memTotal = br.readLine();// 读取meminfo第一行，系统总内存大小
            String memFree = br.readLine();// 读取meminfo第二行，系统剩余内存大小

            StatLogger.logDebug(memTotal);
            StatLogger.logDebug(memFree);

            String[] memTotalArr = memTotal.split("\\s+");
            String[] memFreeArr = memFree.split("\\s+");

            // Only IOException is caught and leaves totalSize at 0. A missing line or a
            // non-numeric field throws out of the method instead.
            totalSize = Long.parseLong(memTotalArr[1]);
            freeSize = Integer.parseInt(memFreeArr[1]);
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        // A negative total is reported as "-1"; otherwise the kB figure is passed through as text.
        String totalSizeStr = (totalSize < 0) ? "-1" : String.valueOf(totalSize);
        String freeSizeStr = String.valueOf(freeSize);

        StatLogger.logDebug("---getSystemMemory called---总内存:" + totalSizeStr + ", 可用内存:" + freeSizeStr);

        // The order is fixed: [0] is available memory in kB from ActivityManager, [1] is total
        // memory in kB from /proc/meminfo.
        return new String[]{
                availMemStr, totalSizeStr};

    }

    /**
     * 获取系统总CPU使用时间
     *
     * @return 系统CPU总的使用时间
     */
    public static long getTotalCpuTime() {
        // Reads the aggregate "cpu" line of /proc/stat, whose fields are cumulative clock ticks.
        // The label is followed by two spaces, so splitting on a single space leaves an empty
        // token at index 1, and the numbers start at index 2.
        String[] cpuInfos = null;
        long totalCpuTime = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            cpuInfos = load.split(" ");

            // Indexes 2 to 8 are user, nice, system, idle, iowait, irq and softirq, so at least
            // nine tokens are required before the sum is taken.
            if (cpuInfos != null && cpuInfos.length > 8) {
                totalCpuTime = Long.parseLong(cpuInfos[2])
                        + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
                        + Long.parseLong(cpuInfos[5]) + Long.parseLong(cpuInfos[6])
                        + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
            }
        } catch (Exception ex) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        StatLogger.logDebug("---getTotalCpuTime called---系统总CPU使用时间:" + totalCpuTime);
        return totalCpuTime;
    }

    /**
     * 获取应用自身占用的CPU时间
     *
     * @return 程序自身占用的总时间
     */
    public static long getAppCpuTime() {
        String[] cpuInfos = null;
        long appCpuTime = 0;
        BufferedReader reader = null;
        try {
            // Reads this process's own stat line. After splitting on spaces, indexes 13 to 16 are
            // utime, stime, cutime and cstime in clock ticks, the same unit as getTotalCpuTime.
            int pid = android.os.Process.myPid();
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String load = reader.readLine();
            cpuInfos = load.split(" ");

            // If the line has 16 or fewer tokens, or parsing throws, the result stays 0.
            if (cpuInfos != null && cpuInfos.length > 16) {
                appCpuTime = Long.parseLong(cpuInfos[13])
                        + Long.parseLong(cpuInfos[14]) + Long.parseLong(cpuInfos[15])
                        + Long.parseLong(cpuInfos[16]);
            }
        } catch (Exception ex) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        StatLogger.logDebug("---getAppCpuTime called---应用占用的CPU时间:" + appCpuTime);
        return appCpuTime;
    }

    /**
     * 获取物理mac地址
     */
    public static String getMacAddress() {
        Process pp = null;
        InputStreamReader ir = null;
        LineNumberReader input = null;
        String macSerial = null;
        String str = "";
        try {
            // Runs a shell cat of the wlan0 address file and keeps only the first output line,
            // trimmed. The result is null if the command prints nothing or the exec fails.
            pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            ir = new InputStreamReader(pp.getInputStream());
            input = new LineNumberReader(ir);
            for (; str != null; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            StatLogger.logDebug("获取mac地址失败");
        } finally {
            // The readers are closed and the child process destroyed whether or not a line was
            // read.
            try {
                if (ir != null) {
                    ir.close();
                }
                if (input != null) {
                    input.close();
                }
                if (pp != null) {
                    pp.destroy();
                }
            } catch (IOException ex) {
            }
        }
        return macSerial;
    }

    /**
     * 通过wifi连接获取用户IP地址
     *
     * @return 用户IP地址
     */
    public static String getUserIp(final Context context) {
        // A missing permission is only logged; the Wi-Fi query still runs and any resulting
        // exception is caught below.
        if (!(hasPermission(context, "android.permission.ACCESS_WIFI_STATE"))) {
            StatLogger.logError("缺少ACCESS_WIFI_STATE权限");
        }
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                // WifiInfo packs the IPv4 address with the first octet in the low byte. For
                // example, 0x0100A8C0 yields 192.168.0.1. A value of 0 means no address, so the
                // interface scan is used instead.
                int i = wifiinfo.getIpAddress();
                if (i == 0) {
                    ip = getLocalIp();
                } else {
                    ip = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                            + (i >> 24 & 0xFF);
                }
                StatLogger.logDebug("wifiIp=" + ip);
            } else {
                ip = getLocalIp();
                StatLogger.logDebug("localIp=" + ip);
            }
        } catch (Exception e) {
            StatLogger.logError("getUserIp Exception:" + e.getMessage());
        }
        StatLogger.logDebug("getUserIp=" + ip);
        return ip;
    }

    /**
     * Returns the first address, across all interfaces in enumeration order, that is neither
     * loopback nor link-local. It may be IPv4 or IPv6, and it is "" when none is found or
     * enumeration fails.
     */
    private static String getLocalIp() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();

                    if ((!inetAddress.isLoopbackAddress()) && (!inetAddress.isLinkLocalAddress())) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            StatLogger.logError("SocketException:" + ex.getMessage());
        }
        return "";
    }

    /**
     * 获取设备ID，取不到时使用androidID
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId(final Context context, LocalDataStore localDataStore) {
        // The telephony ID is tried first, then ANDROID_ID, then the literal "-", so the result is
        // never empty.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = "";

        if (!(hasPermission(context, "android.permission.READ_PHONE_STATE"))) {
            StatLogger.logDebug("权限错误，请添加权限android.permission.READ_PHONE_STATE");
        }
        try {
            // Any exception from getDeviceId, such as a SecurityException when the permission is
            // missing, is logged and leaves deviceID as "".
            deviceID = tm.getDeviceId();
        } catch (Exception e) {
            StatLogger.logErrorWithContext(context, e.getMessage());
        }

        // When falling back to ANDROID_ID, the same value is also written to the store here; the
        // write below then overwrites it with a fresh read.
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (localDataStore != null) {
                localDataStore.overwriteValue("androidID", deviceID);
            }
        }

        if (TextUtils.isEmpty(deviceID)) {
            deviceID = "-";
        }
        // 缓存androidID
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (localDataStore != null) {
            localDataStore.overwriteValue("androidID", androidId);
        }

        return deviceID;

    }

    /**
     * 返回运营商名称
     */
    @SuppressLint("MissingPermission")
    public static String getProvidersName(Context context) {

        // The operator is chosen by IMSI prefix: 46000 or 46002 gives OPERATOR_CMCC, 46001 gives
        // OPERATOR_CU, 46003 gives OPERATOR_CT, and anything else gives OPERATOR_OTHER.
        String IMSI;
        String providersName = Operator.OPERATOR_OTHER;
        TelephonyManager iPhoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (!(hasPermission(context, "android.permission.READ_PHONE_STATE"))) {
            StatLogger.logDebug("权限错误，请添加权限android.permission.READ_PHONE_STATE");
        }
        try {
            IMSI = iPhoneManager.getSubscriberId();
        } catch (SecurityException se) {
            IMSI = null;
            StatLogger.logDebug("---getProvidersName called---SecurityException");
        }

        // With no IMSI, from a missing SIM or a denied permission, the default label is returned
        // before any logging.
        if (IMSI == null) {
            return providersName;
        }

        if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
            providersName = Operator.OPERATOR_CMCC;
        } else if (IMSI.startsWith("46001")) {
            providersName = Operator.OPERATOR_CU;
        } else if (IMSI.startsWith("46003")) {
            providersName = Operator.OPERATOR_CT;
        } else {
            providersName = Operator.OPERATOR_OTHER;
        }
        StatLogger.logDebug("---getProvidersName called---IMSI=" + IMSI);

        return providersName;
    }

    /**
     * 返回运营商代码
     */
    @SuppressLint("MissingPermission")
    public static int getISPMark(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The same prefix rules as getProvidersName, as numbers: 1 for OPERATOR_CMCC prefixes, 2
        // for OPERATOR_CU, 3 for OPERATOR_CT, and -1 for a null or unrecognised IMSI, because mark
        // starts at -1.
        String IMSI;
        int mark = -1;
        if (!(hasPermission(context, "android.permission.READ_PHONE_STATE"))) {
            StatLogger.logDebug("权限错误，请添加权限android.permission.READ_PHONE_STATE");
        }
        try {
            IMSI = tm.getSubscriberId();
        } catch (SecurityException se) {
            IMSI = null;
            StatLogger.logDebug("---getISPMark called---SecurityException");
        }

        if (IMSI == null) {
            mark = -1;
        } else if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
            mark = 1;
        } else if (IMSI.startsWith("46001")) {
            mark = 2;
        } else if (IMSI.startsWith("46003")) {
            mark = 3;
        }

        StatLogger.logDebug("---getISPMark called---mark=" + mark + ", IMSI=" + IMSI);

        return mark;
    }

    /**
     * 获取Wifi信号强度
     */
    public static String getWifiStrength(final Context context) {
        // Returns the RSSI of the current connection as text, in dBm. Any exception, including a
        // null manager or connection info, yields "".
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = null;
            info = wifiManager.getConnectionInfo();
            StatLogger.logDebug("---getWifiStrength called---strength=" + info.getRssi());
            return info.getRssi() + "";
        } catch (Exception e) {
            StatLogger.logError("getwifistrenth=" + e.toString());
            return "";
        }
    }

    /**
     * 获取网络类型
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType(final Context context) {

        // The result stays "" unless there is an active network that is connected or connecting.
        String networkType = NetworkType.UNKNOWN; // 确定未知状态
        if (!(hasPermission(context, "android.permission.ACCESS_NETWORK_STATE"))) {
            StatLogger.logDebug("权限错误，请添加权限android.permission.ACCESS_NETWORK_STATE");
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            // 当前有网络连接时才判断类型
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                    // Ethernet is reported with the same WIFI label as Wi-Fi.
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkType = NetworkType.NETWORK_WIFI;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        // Mobile connections are bucketed by radio subtype. LTE alone maps to 4G,
                        // and any subtype not listed falls to NETWORK_OTHER.
                        switch (networkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS: // 联通2g
                            case TelephonyManager.NETWORK_TYPE_CDMA: // 电信2g
                            case TelephonyManager.NETWORK_TYPE_EDGE: // 移动2g
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkType = NetworkType.NETWORK_2G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:// 3G
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkType = NetworkType.NETWORK_3G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkType = NetworkType.NETWORK_4G;
                                break;
                            default:
                                networkType = NetworkType.NETWORK_OTHER;
                                break;
                        }
                        break;
                    // Connection types other than Wi-Fi, Ethernet and mobile also report
                    // NETWORK_OTHER.
                    default:
                        networkType = NetworkType.NETWORK_OTHER;
                        break;
                }
            }
        } catch (SecurityException se) {
            StatLogger.logDebug("权限错误，请添加权限android.permission.ACCESS_NETWORK_STATE");
        } catch (Exception e) {
            StatLogger.logDebug("获取网络状态发送异常");
        }

        return networkType;
    }

    /**
     * 判断是否有指定权限
     *
     * @return ture or false
     */
    public static boolean hasPermission(final Context context, final String permission) {

        // Checks whether the permission is granted to this app's own package name, not to the
        // calling process.
        PackageManager pm = context.getPackageManager();
        if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName())) {
            return true;
        } else {
            return false;
        }

    }

}
