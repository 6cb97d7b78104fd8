/*
 * Routes HTTP traffic to the local acceleration proxy through JVM system properties.
 */
package com.mivaro.maa.utils;

import android.webkit.WebView;

import com.mivaro.maa.MAAGlobal;
import com.mivaro.maa.log.Logger;

/**
 * WebView 走本地加速代理
 */
public class ProxySettings {

    public static boolean setProxy(WebView webView, String url) {
        return applyProxy(url);
    }

    /** WebView 的网络栈读取进程的 http 代理设置 */
    static boolean applyProxy(String url) {
        // System properties are process-wide, so every later connection that honors http.proxyHost
        // and http.proxyPort uses the getProxy host and PROXY_PORT; the method always returns
        // true.
        System.setProperty("http.proxyHost", MAAGlobal.getProxy());
        System.setProperty("http.proxyPort", String.valueOf(MAAGlobal.PROXY_PORT));
        Logger.log("ProxySettings", "proxy " + MAAGlobal.getProxy() + ":" + MAAGlobal.PROXY_PORT + " for " + url);
        return true;
    }
}
