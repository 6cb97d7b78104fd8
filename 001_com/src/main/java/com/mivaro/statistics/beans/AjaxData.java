/*
 * Adds status-code extraction to WebPageData's timing string.
 */
package com.mivaro.statistics.beans;

/**
 * WebView 中一次 ajax 请求：格式同 WebPageData，timingData 为 "url,method,status,duration"
 */
public class AjaxData extends WebPageData {

    /** timingData 的第三项；没有时为 "" */
    public String getHttpStatusCode() {
        String timing = getTimingData();
        String[] fields = timing == null ? new String[0] : timing.split(",");
        // "u,GET,200,35" yields "200"; null, or fewer than three fields as in "u,GET", yields "".
        return fields.length > 2 ? fields[2] : "";
    }
}
