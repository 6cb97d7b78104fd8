/*
 * Stand-in for the UC browser SDK, which can't be had here (see README.md): only the members
 * that 001 calls.
 */
package com.uc.webview.export;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A view that keeps the JavaScript interfaces it carries. It runs no page: a load is complete
 * (progress 100) as soon as it is asked for.
 */
public class WebView extends View {
    private final WebSettings settings = new WebSettings();
    private final Map<String, Object> interfaces = new HashMap<String, Object>();
    WebViewClient webViewClient;
    WebChromeClient webChromeClient;
    private int progress;

    public WebView(Context context) {
        super(context);
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public void removeJavascriptInterface(String name) {
        interfaces.remove(name);
    }

    /**
     * Loads nothing and calls no client callbacks in this stub, and the overload taking headers
     * ignores them; a real WebView fetches the page asynchronously and reports progress and page
     * events.
     */
    public void loadUrl(String url) {
        progress = 100;
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loadUrl(url);
    }

    public int getProgress() {
        return progress;
    }
}
