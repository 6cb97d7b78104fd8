/*
 * Collects page, resource, ajax and JavaScript error records that the injected page scripts send,
 * either as direct JavaScript interface calls or through JSWebChromeClient.onJsPrompt. Page,
 * resource and sampled ajax records are buffered per webviewKey in three maps until onSaveResult
 * bundles them into a WebViewInfo on SNInstrumentation.mWebViewInfoList. Error records skip the
 * buffers and go straight to shared lists in SNInstrumentation, guarded by synchronizing on each
 * list. When a list passes its threshold, a message is posted to the StatisticsService handler.
 * Every record carries the constructor's webviewId and the time of arrival.
 */
package com.mivaro.statistics.tools;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaro.statistics.beans.AjaxData;
import com.mivaro.statistics.beans.JsErrorData;
import com.mivaro.statistics.beans.WebPageData;
import com.mivaro.statistics.beans.WebResData;
import com.mivaro.statistics.beans.WebViewInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SNJavaScriptBridge {
    /**
     * Identifies the owning WebView, while the webviewKey in each call tells apart the pages that
     * report through it.
     */
    private final String webviewId;
    /**
     * Holds one pending page record per key; a later push for the same key replaces it.
     */
    private HashMap<String, WebPageData> pageDataMap = new HashMap<String, WebPageData>();
    /**
     * Holds only ajax records flagged as sampled.
     */
    private HashMap<String, ArrayList<AjaxData>> ajaxDataMap = new HashMap<String, ArrayList<AjaxData>>();
    /**
     * Resource records accumulate across several pushes until onSaveResult takes them.
     */
    private HashMap<String, ArrayList<WebResData>> resDataMap = new HashMap<String, ArrayList<WebResData>>();

    public SNJavaScriptBridge(String webviewID) {
        this.webviewId = webviewID;
    }

    /**
     * 接收从js发回的PageData数据
     * @param webviewKey webview通信key值，用来标记不同的webview
     * @param pageUrl    页面url
     * @param timingData page时序数据
     */
    @JavascriptInterface
    @com.uc.webview.export.JavascriptInterface
    public void onPushPageData(String webviewKey, String pageUrl, String timingData ) {
        // Records without timing or key are dropped silently; pageUrl may be null or empty.
        if(TextUtils.isEmpty(timingData) || TextUtils.isEmpty(webviewKey)){
            return;
        }
        // 时序数据处理
        WebPageData pageData = new WebPageData();
        String time = StatisticsUtils.currentTimestamp();
        pageData.setTime(time);
        pageData.setPageUrl(pageUrl);
        pageData.setWebviewKey(webviewKey);
        pageData.setWebviewId(webviewId);
        pageData.setTimingData(timingData);
        pageDataMap.put(webviewKey, pageData);
        logDebug("wv_page_data: " + pageData);
    }

    /**
     * 接收资源时序数据处理
     * @param webviewKey webview通信key值，用来标记不同的webview
     * @param pageUrl    页面url
     * @param timingData 资源时序数据
     */
    @JavascriptInterface
    @com.uc.webview.export.JavascriptInterface
    public void onPushResData(String webviewKey, String pageUrl, String timingData) {
        if(TextUtils.isEmpty(timingData) || TextUtils.isEmpty(webviewKey)){
            return;
        }
        String time = StatisticsUtils.currentTimestamp();
        // Entries are separated by the literal $^$, escaped because $ and ^ are regex operators.
        // "a$^$b" yields two records sharing one timestamp, text without the separator yields one,
        // and split drops trailing empty pieces.
        String[] tem = timingData.split("\\$\\^\\$");
        ArrayList<WebResData> resList = new ArrayList<WebResData>();
        for(int j=0; j<tem.length; j++){
            WebResData resData = new WebResData();
            resData.setTime(time);
            resData.setPageUrl(pageUrl);
            resData.setWebviewId(webviewId);
            resData.setWebviewKey(webviewKey);
            resData.setResData(tem[j]);
            resList.add(resData);
        }

        // Appends to the key's existing list, so repeated pushes before a save all reach the same
        // WebViewInfo.
        if(resDataMap.get(webviewKey) == null){
            resDataMap.put(webviewKey,resList);
        }else{
            resDataMap.get(webviewKey).addAll(resList);
        }
        StatLogger.logDebug("wv_res_data size: " + resList.size());
    }

    /**
     * 接收ajax时序数据处理
     * @param webviewKey webview通信key值，用来标记不同的webview
     * @param pageUrl    页面url
     * @param timingData ajax时序数据
     */
    @JavascriptInterface
    @com.uc.webview.export.JavascriptInterface
    public void onPushAjaxData(String webviewKey, String pageUrl, String timingData, boolean isSampling) {
        if(TextUtils.isEmpty(timingData) || TextUtils.isEmpty(webviewKey)){
            return;
        }
        AjaxData ajaxData = new AjaxData();
        String time = StatisticsUtils.currentTimestamp();
        ajaxData.setTime(time);
        ajaxData.setPageUrl(pageUrl);
        ajaxData.setWebviewKey(webviewKey);
        ajaxData.setWebviewId(webviewId);
        ajaxData.setTimingData(timingData);
        StatLogger.logDebug("ajaxData isSampling >>>== " + isSampling);

        // 只保存抽样数据
        if(isSampling){
            if(ajaxDataMap.get(webviewKey) == null){
                ajaxDataMap.put(webviewKey, new ArrayList<AjaxData>());
            }
            ajaxDataMap.get(webviewKey).add(ajaxData);
        }

        //获取请求错误码
        try{
            // A null or non-numeric status makes Integer.valueOf throw, and the catch below only
            // logs it, so the record never reaches the error list; a null setting ends the same
            // way. For example "404" is added when error collection is enabled, while "200" is
            // not. A sampled error record sits in both the buffer and the error list.
            int responseCode = Integer.valueOf(ajaxData.getHttpStatusCode());
            if(StatisticsService.getInstance().getSetting().isErrorCollectEnabled() && responseCode >= 400){
                synchronized (SNInstrumentation.mAjaxErrorData) {
                    SNInstrumentation.mAjaxErrorData.add(ajaxData);
                    // Every addition that leaves the list above 50 posts message 48 again.
                    if (SNInstrumentation.mAjaxErrorData.size() > 50) {
                        // 错误数据超过上限时通知处理
                        StatisticsService.getInstance().getHandler().sendEmptyMessage(48);
                    }
                    StatLogger.logDebug("mAjaxErrorData.size() ==" + SNInstrumentation.mAjaxErrorData.size());
                }
            }
        }catch (Exception e){
            StatLogger.logDebug("ajaxData.getHttpStatusCode() >>> " + ajaxData.getHttpStatusCode());
        }
        StatLogger.logDebug("wv_ajax_data: " + ajaxData);
    }

    /**
     * 页面性能时序数据全部收集完毕，保存数据
     * @param webviewKey webview通信key值，用来标记不同的webview
     */
    @JavascriptInterface
    @com.uc.webview.export.JavascriptInterface
    public void onSaveResult(String webviewKey){
        if(TextUtils.isEmpty(webviewKey)){
            return;
        }
        WebPageData webPageData = pageDataMap.get(webviewKey);
        // Without page data nothing is saved, and the key's resource and ajax buffers stay in
        // place for a later save.
        if(webPageData == null){
            return;
        }
        WebViewInfo webViewInfo = new WebViewInfo();
        webViewInfo.setPageData(webPageData);

        // 删除id索引
        pageDataMap.remove(webviewKey);
        //添加资源数据
        ArrayList<WebResData> resList =  resDataMap.get(webviewKey);
        // Absent or empty lists are not attached to the WebViewInfo.
        if(resList != null && resList.size() > 0){
            webViewInfo.setResList(resList);
            resDataMap.remove(webviewKey);
        }

        //添加ajax数据
        List<AjaxData> ajaxList =  ajaxDataMap.get(webviewKey);
        if(ajaxList != null && ajaxList.size() > 0){
            webViewInfo.setAjaxList(ajaxList);
            ajaxDataMap.remove(webviewKey);
        }

        // 管理webview性能数据列表，数据量超过上限时通知处理
        synchronized(SNInstrumentation.mWebViewInfoList){
            SNInstrumentation.mWebViewInfoList.add(webViewInfo);
            int webCount = 0;
            int listSize = SNInstrumentation.mWebViewInfoList.size();
            // The total is recomputed over the whole list on every save; entries with data counts
            // 60, 50 and 45 give 155, which is above 150 and posts message 2.
            for(int i=0; i<listSize; i++){
                webCount += SNInstrumentation.mWebViewInfoList.get(i).getDataCount();
            }
            if (webCount > 150) {
                StatisticsService.getInstance().getHandler().sendEmptyMessage(2);
            }
        }
    }

    /**
     * 手机端收集js错误数据
     * @param webviewKey webview通信key值，用来标记不同的webview
     * @param filename 出错文件名
     * @param msg 错误信息
     * @param lineno 错误行号
     * @param colno 错误列号
     * @param href 页面url
     * @param stacks 堆栈信息
     */
    @JavascriptInterface
    @com.uc.webview.export.JavascriptInterface
    public void onCollectJsError(String webviewKey, String filename,
                                 String msg, String lineno, String colno, String href, String stacks) {
        // Only the key is required; the other fields pass to JsErrorData as given, null included.
        if(TextUtils.isEmpty(webviewKey)){
            return;
        }
        String time = StatisticsUtils.currentTimestamp();
        JsErrorData jsError = new JsErrorData(time, href, webviewKey, webviewId,
                filename, lineno, colno, msg, stacks);
        logDebug("wv_jserror: " + jsError);

        // 管理webview的js错误数据列表，数量超过上限时通知处理
        synchronized(SNInstrumentation.mJsErrorList){
            SNInstrumentation.mJsErrorList.add(jsError);
            // Every addition that leaves more than 100 entries posts message 3.
            if (SNInstrumentation.mJsErrorList.size() > 100) {
                StatisticsService.getInstance().getHandler().sendEmptyMessage(3);
            }
        }
    }

    /**
     * js java通信, 打印log日志
     * @param debug 打印信息
     */
    @JavascriptInterface
    @com.uc.webview.export.JavascriptInterface
    public void logDebug(String debug) {
        StatLogger.logDebug(debug);
    }
}
