/*
 * Feeds page-script messages into the statistics bridge on devices below API 17. When a title
 * arrives and webview collection is on, onReceivedTitle injects imageload.js, preceded on those
 * older levels by the bridge shim script. Pages on those levels report through prompt calls, which
 * onJsPrompt parses as JSON, matches by mothedName and forwards to the SNJavaScriptBridge passed
 * to setBridge. On API 17 and above every prompt goes to default handling, because
 * JSWebViewClient.initBridge registers the bridge object directly there.
 */
package com.mivaro.statistics.tools;

import android.os.Build;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;

import com.mivaro.statistics.beans.BridgeMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebChromeClient用于处理网页标题、JS交互等相关事件
 */
public class JSWebChromeClient extends WebChromeClient {
    private SNJavaScriptBridge bridge;

    /**
     * 接收网页页面标题title事件回调，图片收集埋点在此添加
     * @param view WebView对象
     * @param title 网页页面标题
     */
    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        super.onReceivedTitle(view, title);
        StatLogger.logDebug("onReceivedTitle time: " + System.currentTimeMillis());
        // Nothing here tracks earlier injections, so each title callback loads the scripts again
        // while collection is enabled.
        if (StatisticsUtils.needCollectWebview()) {
            // API 17以下加载用于js和java通信的bridge
            if (Build.VERSION.SDK_INT < 17) {
                // Queued ahead of imageload.js, so the shim's definitions are loaded first.
                String addJSBridge = StatisticsUtils.getJsCode(view.getContext(), "addJavascriptInterface.js");
                view.loadUrl(addJSBridge);
            }
            String imageLoad = StatisticsUtils.getJsCode(view.getContext(), "imageload.js");
            view.loadUrl(imageLoad);
        }
    }

    /**
     * 处理JavaScript的交互
     * @param view WebView对象
     * @param url 指定执行该方法的 Javascript 窗口的 url
     * @param message 交互信息
     * @param defaultValue 交互数据
     * @param result 交互结果
     * @return true-处理JavaScript的交互, 否则交由父类处理
     */
    @Override
    public boolean onJsPrompt(android.webkit.WebView view, String url, String message,
            String defaultValue, JsPromptResult result) {
        // API 17 is JELLY_BEAN_MR1, the level from which initBridge adds the bridge as a
        // JavaScript interface, so prompts are not decoded there.
        if (Build.VERSION.SDK_INT >= 17) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        try {
            // A message that is not JSON, or that lacks tag or mothedName, throws JSONException
            // and ends in default handling below.
            JSONObject jsonObj = new JSONObject(message);
            String tag = jsonObj.getString("tag");
            if (!"snJsBridge".equals(tag)) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            String mothedName = jsonObj.getString("mothedName");
            // Until setBridge supplies a bridge, tagged prompts are left to default handling.
            if (null == bridge) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            String webviewKey = null;
            String pageUrl = null;
            // Every field is read before the bridge call, so a missing field aborts through
            // JSONException before any data is delivered.
            if (BridgeMethod.onPushPageData.name().equals(mothedName)) {
                // onPushPageData
                webviewKey = jsonObj.getString("webviewKey");
                pageUrl = jsonObj.getString("pageUrl");
                String timingData = jsonObj.getString("timingData");
                bridge.onPushPageData(webviewKey, pageUrl, timingData);
            } else if (BridgeMethod.onPushResData.name().equals(mothedName)) {
                // onPushResData
                webviewKey = jsonObj.getString("webviewKey");
                pageUrl = jsonObj.getString("pageUrl");
                String timingData = jsonObj.getString("timingData");
                bridge.onPushResData(webviewKey, pageUrl, timingData);
            } else if (BridgeMethod.onSaveResult.name().equals(mothedName)) {
                // onSaveResult
                webviewKey = jsonObj.getString("webviewKey");
                bridge.onSaveResult(webviewKey);
            } else if (BridgeMethod.onCollectJsError.name().equals(mothedName)) {
                // onCollectJsError
                webviewKey = jsonObj.getString("webviewKey");
                String filename = jsonObj.getString("filename");
                String msg = jsonObj.getString("msg");
                String lineno = jsonObj.getString("lineno");
                String colno = jsonObj.getString("colno");
                String href = jsonObj.getString("href");
                String stacks = jsonObj.getString("stacks");
                bridge.onCollectJsError(webviewKey, filename, msg, lineno, colno, href, stacks);
            } else if (BridgeMethod.logDebug.name().equals(mothedName)) {
                // logDebug
                String debug = jsonObj.getString("debug");
                bridge.logDebug(debug);
            } else if (BridgeMethod.onPushAjaxData.name().equals(mothedName)) {
                // onPushAjaxData
                webviewKey = jsonObj.getString("webviewKey");
                pageUrl = jsonObj.getString("pageUrl");
                String timingData = jsonObj.getString("timingData");
                // getBoolean also accepts the strings "true" and "false"; any other value throws
                // JSONException.
                boolean isSampling = jsonObj.getBoolean("isSampling");
                bridge.onPushAjaxData(webviewKey, pageUrl, timingData, isSampling);
            }
            // Reached for any tagged prompt, including an unrecognized mothedName, which is
            // confirmed without a bridge call. confirm() answers the page's prompt call, and
            // returning true stops the default handler.
            result.confirm();
            return true;
        } catch (JSONException e) {
            StatLogger.logError("JSWebChromeClient onJsPrompt:JSONException, " + e.getMessage());
        } catch (Exception e) {
            StatLogger.logError("JSWebChromeClient onJsPrompt:Exception, " + e.getMessage());
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);

    }

    /**
     * Expects the bridge from JSWebViewClient.getBridge after initBridge; passing null makes
     * tagged prompts fall through again.
     */
    public final void setBridge(SNJavaScriptBridge bridge) {
        this.bridge = bridge;
    }
}
