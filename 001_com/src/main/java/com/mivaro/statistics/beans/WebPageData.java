/*
 * Mutable WebView timing record filled through setters and rendered as five joined fields in a
 * fixed order. Only timingData can be read back, and the resource subclass reuses that slot for
 * its own payload, so both record kinds share one layout.
 */
package com.mivaro.statistics.beans;

/**
 * WebView 页面时序数据：time|pageUrl|webviewKey|webviewId|timingData
 */
public class WebPageData extends BaseBean {
    private String time;
    private String pageUrl;
    private String webviewKey;
    private String webviewId;
    private String timingData;

    public void setTime(String time) {
        this.time = time;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setWebviewKey(String webviewKey) {
        this.webviewKey = webviewKey;
    }

    public void setWebviewId(String webviewId) {
        this.webviewId = webviewId;
    }

    public void setTimingData(String timingData) {
        this.timingData = timingData;
    }

    public String getTimingData() {
        return timingData;
    }

    @Override
    public String toString() {
        // This order is the record layout that WebResData inherits unchanged.
        return join(time, pageUrl, webviewKey, webviewId, timingData);
    }
}
