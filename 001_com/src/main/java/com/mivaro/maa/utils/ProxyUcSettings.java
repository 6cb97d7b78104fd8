/*
 * Gives the UC WebView type the same process-wide proxy setting by delegating to
 * ProxySettings.applyProxy.
 */
package com.mivaro.maa.utils;

import com.uc.webview.export.WebView;

/**
 * UC WebView 走本地加速代理
 */
public class ProxyUcSettings {

    public static boolean setProxy(WebView webView, String url) {
        return ProxySettings.applyProxy(url);
    }
}
