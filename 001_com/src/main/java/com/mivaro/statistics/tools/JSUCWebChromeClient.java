/*
 * Acts as a WebChromeClient for the WebView that injects collection scripts when a page title
 * arrives and, below API 17, reads bridge calls from JavaScript prompt messages. A message whose
 * "tag" is "snJsBridge" is routed by its "mothedName" field to the matching SNJavaScriptBridge
 * method, and the prompt is confirmed. Any other message, or any message that fails to parse, goes
 * to the default handler. setBridge must be called before prompts can be routed.
 */
package com.mivaro.statistics.tools;

import com.mivaro.statistics.beans.BridgeMethod;
import com.uc.webview.export.JsPromptResult;
import com.uc.webview.export.WebChromeClient;
import com.uc.webview.export.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description webview中用于处理web页面的回调
 *
 */
public class JSUCWebChromeClient extends WebChromeClient {
    /**
     * Stays null until setBridge is called, and onJsPrompt uses this null to fall back to the
     * default prompt handling.
     */
    private SNJavaScriptBridge bridge;

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        StatLogger.logDebug("onReceivedTitle time: " + System.currentTimeMillis());
        if (!StatisticsUtils.needCollectWebview()) {
            return;
        }

        // Below API 17 the prompt-based bridge script is loaded first, so that imageload.js finds
        // the bridge shim already in place.
        if (android.os.Build.VERSION.SDK_INT < 17) {
            view.loadUrl(StatisticsUtils.getJsCode(view.getContext(),
                    "addJavascriptInterface.js"));
        }
        view.loadUrl(StatisticsUtils.getJsCode(view.getContext(),
                "imageload.js"));
    }

    /**
     * The prompt message must be a JSON object such as
     * {"tag":"snJsBridge","mothedName":"onSaveResult","webviewKey":"k1"}, which calls
     * bridge.onSaveResult("k1") and confirms the prompt.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        // API 17 及以上通过 addJavascriptInterface 通讯，这里只处理更低版本
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        try {
            JSONObject json = new JSONObject(message);
            String tag = json.getString("tag");
            if ("snJsBridge".equals(tag)) {
                // The key is read exactly as "mothedName", and the page script has to send that
                // same spelling.
                String methodName = json.getString("mothedName");
                // h5发送消息过来，java端桥梁接口类不存在，则执行父类方法
                if (bridge == null) {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }

                // Each branch reads its fields with getString or getBoolean. A missing field
                // throws JSONException, which is logged, and the call then falls through to the
                // default handler.
                if (BridgeMethod.onPushPageData.name().equals(methodName)) {
                    String webviewKey = json.getString("webviewKey");
                    String pageUrl = json.getString("pageUrl");
                    String timingData = json.getString("timingData");
                    bridge.onPushPageData(webviewKey, pageUrl, timingData);
                } else if (BridgeMethod.onPushResData.name().equals(methodName)) {
                    String webviewKey = json.getString("webviewKey");
                    String pageUrl = json.getString("pageUrl");
                    String timingData = json.getString("timingData");
                    bridge.onPushResData(webviewKey, pageUrl, timingData);
                } else if (BridgeMethod.onSaveResult.name().equals(methodName)) {
                    String webviewKey = json.getString("webviewKey");
                    bridge.onSaveResult(webviewKey);
                } else if (BridgeMethod.onCollectJsError.name().equals(methodName)) {
                    String webviewKey = json.getString("webviewKey");
                    String filename = json.getString("filename");
                    String msg = json.getString("msg");
                    String lineno = json.getString("lineno");
                    String colno = json.getString("colno");
                    String href = json.getString("href");
                    String stacks = json.getString("stacks");
                    bridge.onCollectJsError(webviewKey, filename, msg, lineno, colno, href, stacks);
                } else if (BridgeMethod.logDebug.name().equals(methodName)) {
                    String debug = json.getString("debug");
                    bridge.logDebug(debug);
                } else if(BridgeMethod.onPushAjaxData.name().equals(methodName)) {
                    String webviewKey = json.getString("webviewKey");
                    String pageUrl = json.getString("pageUrl");
                    String timingData = json.getString("timingData");
                    boolean isSampling = json.getBoolean("isSampling");
                    bridge.onPushAjaxData(webviewKey, pageUrl, timingData, isSampling);
                }

                // Confirmation happens for any snJsBridge message, even one whose method name
                // matches no branch, so the page's prompt never shows a dialog for bridge traffic.
                result.confirm();
                return true;
            }
        } catch (JSONException e) {
            StatLogger
                    .logError("JSUCWebChromeClient onJsPrompt:JSONException, "
                            + e.getMessage());
        } catch (Exception e) {
            StatLogger.logError("JSUCWebChromeClient onJsPrompt:Exception, "
                    + e.getMessage());
        }

        // Reached for messages without the snJsBridge tag and after any caught exception.
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public void setBridge(SNJavaScriptBridge bridge) {
        this.bridge = bridge;
    }
}
