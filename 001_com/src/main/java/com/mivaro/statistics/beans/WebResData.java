/*
 * Reuses the page record layout and puts the resource payload in the inherited timingData slot.
 */
package com.mivaro.statistics.beans;

/**
 * WebView 页面中一个资源的时序数据：格式同 WebPageData，timingData 为资源数据
 */
public class WebResData extends WebPageData {

    public void setResData(String resData) {
        setTimingData(resData);
    }
}
