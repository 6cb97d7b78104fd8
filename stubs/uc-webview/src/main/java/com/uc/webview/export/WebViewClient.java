/*
 * Stand-in for the UC browser SDK, which can't be had here (see README.md): only the members
 * that 001 calls.
 */
package com.uc.webview.export;

import android.graphics.Bitmap;

/** Receives a WebView's page events. */
public class WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
