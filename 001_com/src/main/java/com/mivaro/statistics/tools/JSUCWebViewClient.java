/*
 * Acts as a WebViewClient that prepares the WebView for page performance collection and injects
 * the collection script once per page load. init turns on JavaScript and DOM storage, creates the
 * bridge for the given webview key, and on API 17 and above exposes the bridge to the page under
 * the name "snJsBridge". onPageStarted clears pageLoadFinished. onPageFinished injects
 * configuration and scripts, then sets the flag, so later finish events for the same load are
 * skipped.
 */
package com.mivaro.statistics.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.URLUtil;

import com.mivaro.statistics.config.SdkSetting;
import com.uc.webview.export.WebSettings;
import com.uc.webview.export.WebView;
import com.uc.webview.export.WebViewClient;

/**
 * @Description 用于处理webview中对应页面链接的的回调
 */
public class JSUCWebViewClient extends WebViewClient {
    // 页面加载完成标志
    private boolean pageLoadFinished;
    /**
     * Created by init and null until init runs with collection turned on.
     */
    private SNJavaScriptBridge bridge;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        long time = System.currentTimeMillis();
        // Clearing the flag here lets each new navigation receive its own script injection in
        // onPageFinished.
        pageLoadFinished = false;
        StatLogger
                .logDebug("onPageStarted... [" + time + "]" + " url :" + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        long time = System.currentTimeMillis();
        StatLogger.logDebug("onPageFinished... time: " + time
                + ", getProgress: " + view.getProgress() + ", url: " + url);
        // The check for collection is made after the log, so finish events are logged even when
        // collection is off.
        if (!StatisticsUtils.needCollectWebview()) {
            return;
        }
        // 仅在进度为100且尚未注入时注入采集脚本
        if (view.getProgress() == 100 && !pageLoadFinished
                && URLUtil.isNetworkUrl(url)) {
            // With a webview latency of 3000 and a perf percent of 10, the page receives
            // "javascript: var _sn_webviewLatency=3000,_sn_perfpercent=10;" before sn_webview.js
            // loads. When no setting exists, the script loads without these globals.
            SdkSetting latencyConf = StatisticsService.getInstance()
                    .getSetting();
            if (latencyConf != null) {
                // 把耗时阈值和采样率传给页面脚本
                StringBuilder jsBuilder = new StringBuilder(
                        "javascript: var _sn_webviewLatency=")
                        .append(latencyConf.getWebviewLatency()).append(",_sn_perfpercent=")
                        .append(latencyConf.getPerfPercent()).append(";");
                view.loadUrl(jsBuilder.toString());
            }

            // Below API 17 the prompt bridge shim is loaded before sn_webview.js, because
            // addJavascriptInterface was not used for those versions in init.
            if (android.os.Build.VERSION.SDK_INT < 17) {
                view.loadUrl(StatisticsUtils.getJsCode(view.getContext(),
                        "addJavascriptInterface.js"));
            }
            view.loadUrl(StatisticsUtils.getJsCode(view.getContext(),
                    "sn_webview.js"));
            // Set only after every injection has been queued, which blocks a second injection
            // until onPageStarted clears the flag.
            pageLoadFinished = true;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        StatLogger.logDebug("onReceivedError...errorCode: " + errorCode
                + "\n description: " + description + "\n failingUrl: "
                + failingUrl);
    }

    /**
     * Call this before the page loads, so that JavaScript, DOM storage and the bridge are in place
     * when the injected scripts run. Each call replaces the bridge with a new one for the given
     * webviewKey.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void init(WebView view, String webviewKey) {
        if (!StatisticsUtils.needCollectWebview()) {
            StatLogger.logDebug("No need collect webview, so not execute init");
            return;
        }

        try {
            WebSettings webSettings = view.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // 设置 DOM storage 可用
            webSettings.setDomStorageEnabled(true);

            // The bridge is created on every API level, but only API 17 and above register it
            // directly. Older levels reach it through onJsPrompt in the chrome client.
            this.bridge = new SNJavaScriptBridge(webviewKey);
            /**
             * API 17 及以上通过 addJavascriptInterface 注入桥接对象
             */
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                view.addJavascriptInterface(bridge, "snJsBridge");
            }

            // Removes the named default interfaces from the WebView on API 11 and above.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.removeJavascriptInterface("searchBoxJavaBridge_");
                view.removeJavascriptInterface("accessibility");
                view.removeJavascriptInterface("accessibilityTraversal");
            }
        } catch (Exception e) {
            StatLogger.logError(new StringBuilder("JSUcWebViewClient init failure, ")
                    .append(e.getMessage()).toString());
        }
    }

    /**
     * Stays true from the injection in onPageFinished until the next onPageStarted.
     */
    public boolean isPageLoadFinished() {
        return pageLoadFinished;
    }


    public SNJavaScriptBridge getBridge() {
        return bridge;
    }
}
