/*
 * Prepares a WebView for performance collection and injects the collection scripts once per loaded
 * page. initBridge turns on JavaScript and DOM storage, creates the SNJavaScriptBridge and, on API
 * 17 and above, registers it as snJsBridge. getBridge hands that same object to JSWebChromeClient
 * for older devices. onPageStarted clears jsInjected, and onPageFinished loads the config globals,
 * the old-API shim and sn_webview.js, then sets the flag.
 */
package com.mivaro.statistics.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.mivaro.statistics.config.SdkSetting;

public class JSWebViewClient extends WebViewClient {
    private SNJavaScriptBridge bridge;
    /**
     * True once scripts have been injected for the current page; cleared by onPageStarted.
     */
    private boolean jsInjected;

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        final long startTime = System.currentTimeMillis();
        // Resetting here lets onPageFinished for the next navigation inject again.
        jsInjected = false;
        StatLogger.logDebug("onPageStarted... [" + startTime + "] url :" + url);
    }

    /**
     * JS注入
     * @param view  WebView对象
     * @param url 页面url
     */
    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        long timestamp = System.currentTimeMillis();
        StatLogger.logDebug("onPageFinished... time: " + timestamp + ", getProgress: "
                + view.getProgress() + ", url: " + url);
        // With collection off, nothing is injected and jsInjected stays false.
        if (!StatisticsUtils.needCollectWebview()) {
            return;
        }

        if (view.getProgress() == 100 && !jsInjected && URLUtil.isNetworkUrl(url)) {
            final SdkSetting setting = StatisticsService.getInstance().getSetting();
            if (setting != null) {
                // With a latency of 3000 and a percent of 20 this builds "javascript: var
                // _sn_webviewLatency=3000,_sn_perfpercent=20;", declaring both globals ahead of
                // sn_webview.js. With no setting they are not declared, but the scripts still
                // load.
                StringBuilder res = new StringBuilder("javascript: var ");
                res.append("_sn_webviewLatency").append("=")
                        .append(setting.getWebviewLatency()).append(",");
                res.append("_sn_perfpercent").append("=")
                        .append(setting.getPerfPercent()).append(";");
                view.loadUrl(res.toString());
            }

            // API 17以下加载用于js和java通信的bridge
            if (Build.VERSION.SDK_INT < 17) {
                String addJSBridge = StatisticsUtils.getJsCode(view.getContext(),
                        "addJavascriptInterface.js");
                view.loadUrl(addJSBridge);
            }

            // 加载本地JS
            String sn_webview = StatisticsUtils.getJsCode(view.getContext(), "sn_webview.js");
            view.loadUrl(sn_webview);
            // Set once the loads are queued, whether or not the setting was present.
            jsInjected = true;
        }
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        StatLogger.logDebug("onReceivedError...errorCode: " + errorCode + "\n description: " + description + "\n failingUrl: "
                        + failingUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected final void initBridge(android.webkit.WebView view, String webviewId) {
        // Returning early leaves bridge null, so getBridge gives null and the chrome client keeps
        // default prompt handling.
        if (!StatisticsUtils.needCollectWebview()) {
            StatLogger.logDebug("No need collect webview, so not execute init");
            return;
        }

        try {
            WebSettings webSettings = view.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Each call replaces the bridge and drops any data buffered in the previous one.
            bridge = new SNJavaScriptBridge(webviewId);
            // Below API 17 the object is created but not registered; it is reached only through
            // JSWebChromeClient.onJsPrompt.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.addJavascriptInterface(bridge, "snJsBridge");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.removeJavascriptInterface("searchBoxJavaBridge_");
                view.removeJavascriptInterface("accessibility");
                view.removeJavascriptInterface("accessibilityTraversal");
            }
        } catch (Exception e) {
            // A failure partway keeps the steps that already ran, possibly including the new
            // bridge.
            StatLogger.logError("JSWebViewClient init failure, " + e.getMessage());
        }
    }

    public final boolean getJsInjected() {
        return jsInjected;
    }

    public final SNJavaScriptBridge getBridge() {
        return bridge;
    }
}
