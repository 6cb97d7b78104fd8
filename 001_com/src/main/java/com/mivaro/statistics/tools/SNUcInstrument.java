/*
 * Static entry points for the com.uc.webview.export WebView type. The loadUrl variants pass the
 * view and URL to ProxyUcSettings.setProxy when both MAAGlobal flags allow it, and then load the
 * page. setWebViewListener installs the view and chrome clients, links the chrome client to the
 * view client's bridge and records the pair. quitWebView later signals the page and forgets the
 * pair.
 */
package com.mivaro.statistics.tools;

import android.text.TextUtils;

import com.mivaro.maa.MAAGlobal;
import com.mivaro.maa.utils.ProxyUcSettings;
import com.uc.webview.export.WebView;

import java.util.Map;
import java.util.WeakHashMap;

public class SNUcInstrument {
    /**
     * Weak keys let an entry disappear once its WebView is garbage collected, even without
     * quitWebView.
     */
    public static WeakHashMap<WebView, JSUCWebViewClient> mWebViewClientList = new WeakHashMap<>();

    public static void loadUrl(com.uc.webview.export.WebView webView, String url) {
        applyProxy(webView,url);
        webView.loadUrl(url);
    }

    public static void loadUrl(com.uc.webview.export.WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        applyProxy(webView,url);
        webView.loadUrl(url, additionalHttpHeaders);
    }

    private static void applyProxy(com.uc.webview.export.WebView webView,String url){
        // Proxying requires both isWebViewFaster and isMAA_START_PROXY to be true.
        if (!MAAGlobal.isWebViewFaster) {
            return;
        }
        if (!MAAGlobal.isMAA_START_PROXY){
            return;
        }
        ProxyUcSettings.setProxy(webView, url);
    }

    public static WebView setWebViewListener(WebView webView, String webviewName, JSUCWebViewClient client, JSUCWebChromeClient chromeClient) {
        if(webView == null){
            // A null view is returned as is, with nothing installed.
            return webView;
        }

        if(TextUtils.isEmpty(webviewName)){
            webviewName = StatisticsUtils.getWebViewId(webView);
        }

        if(client == null){
            client = new JSUCWebViewClient();
        }

        if(chromeClient == null){
            chromeClient = new JSUCWebChromeClient();
        }

        client.init(webView, webviewName);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        // Runs after init, so the chrome client receives whatever bridge the client holds at that
        // point.
        chromeClient.setBridge(client.getBridge());

        // 记录WebView对应的client，退出时清理
        synchronized (mWebViewClientList) {
            mWebViewClientList.put(webView,client);
        }

        return webView;
    }

    /**
     * 退出页面时状态管理器
     * @param webView WebView对象
     */
    public static void quitWebView(WebView webView){
        JSUCWebViewClient client = mWebViewClientList.get(webView);
        if(client != null){
            // 页面加载完成后通知页面JS退出
            if(StatisticsUtils.needCollectWebview() && client.isPageLoadFinished()){
                webView.loadUrl("javascript:if(typeof quitWebView==\"function\")quitWebView()");
            }
            // 删除Webview
            synchronized (mWebViewClientList) {
                mWebViewClientList.remove(webView);
            }
        }
    }
}
