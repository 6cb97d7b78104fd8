/*
 * Stand-in for the UC browser SDK, which can't be had here (see README.md): only the members
 * that 001 calls.
 */
package com.uc.webview.export;

/** Receives a WebView's title and JavaScript dialogs. */
public class WebChromeClient {

    public void onReceivedTitle(WebView view, String title) {
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }
}
