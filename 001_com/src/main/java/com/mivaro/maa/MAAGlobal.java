/*
 * Process-wide static state for acceleration, read and written by other classes without locking.
 * It holds the server-reported status, whitelist and sample percent, kept as separate HTTP and
 * HTTPS pairs. It also holds the local proxy's host and port and flags that record how far proxy
 * setup has gone. The endpoint URLs and the proxy host are constants exposed through getters.
 */
package com.mivaro.maa;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求加速的全局状态：服务端配置（状态、白名单、采样比例）、本地代理端口和心跳结果
 */
public class MAAGlobal {

    /**
     * Both the HTTP and the HTTPS status start as CLOSE until something assigns another value.
     */
    public enum maa_status {
        OPEN, SAMPLE, CLOSE
    }

    /** 加速标记：白名单内走加速 / 不走加速 */
    public static final String WHITE_FAST = "1";
    public static final String WHITE_NFAST = "0";

    public static String version = "1.0";
    public static String configHeartUrlHttps = "https://maa.stats.example/maa/heartHttps";
    private static final String CONFIG_SERVER = "http://maa.stats.example/maa/config";
    private static final String HEART_URL = "http://maa.stats.example/maa/heart";
    private static final String PROXY_HOST = "127.0.0.1";

    public static volatile maa_status MAA_STATUS = maa_status.CLOSE;
    public static volatile maa_status MAA_STATUS_HTTPS = maa_status.CLOSE;
    /**
     * volatile covers only the list reference, so a new whitelist becomes visible to other threads
     * when a whole list is assigned here; the ArrayList itself adds no synchronization.
     */
    public static volatile List<String> whiteList = new ArrayList<String>();
    public static volatile List<String> whiteListHttps = new ArrayList<String>();
    public static volatile boolean isMAAFilter = true;
    public static volatile boolean isMAAFilterHttps = true;
    public static volatile int percent = 0;
    public static volatile int percentHttps = 0;
    public static volatile int MAA_SAMPLE = 0;

    /**
     * Stays -1 until some code stores a port here.
     */
    public static volatile int PROXY_PORT = -1;
    public static volatile boolean isMAA_PROXYINIT = false;
    public static volatile boolean isProxyInitFinish = false;
    public static volatile boolean isMAA_START_PROXY = false;
    public static volatile boolean isMAA_START_HTTPS = false;
    public static volatile boolean useH2OrSpdy = false;
    public static volatile boolean isWebViewFaster = false;

    private static String proxyParameter = "";
    private static int proxyOrEncrypt = 0;

    public static String getConfigServer() {
        return CONFIG_SERVER;
    }

    public static String getHeartUrl() {
        return HEART_URL;
    }

    public static String getProxy() {
        return PROXY_HOST;
    }

    public static String getProxyParameter() {
        return proxyParameter;
    }

    public static void setProxyParameter(String parameter) {
        proxyParameter = parameter;
    }

    /** 0 代理优先，1 加密优先 */
    public static void setProxyOrEncrypt(int value) {
        proxyOrEncrypt = value;
    }

    public static int getProxyOrEncrypt() {
        return proxyOrEncrypt;
    }
}
