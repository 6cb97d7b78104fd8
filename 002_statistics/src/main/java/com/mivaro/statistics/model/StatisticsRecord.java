/*
 * Holds one timed sample. The start time and a signal reading are taken when the object is
 * created, the other fields default to empty strings and are filled through setters, and the
 * duration is computed only when setEndTime is called.
 */
package com.mivaro.statistics.model;

import android.net.wifi.WifiInfo;

import com.mivaro.statistics.tools.StatisticsManager;

/**
 * 用来记录收集到数据时间，以及收集到的数据存储
 */
public final class StatisticsRecord {
    private long startTime;
    private long endTime;
    private long duration;
    private String url = "";
    private String statusCode = "";
    private String headerValue = "";
    private String contentLength = "";
    private String errorCode = "";
    private String signal = "";

    public final String getSignal() {
        return this.signal;
    }

    /**
     * If StatisticsManager reports the connection type "WIFI", the signal is the current Wi-Fi
     * RSSI from the manager's WifiManager. Otherwise it copies StatisticsManager.lastSignal, so
     * the value is a snapshot and does not follow later changes.
     */
    public StatisticsRecord() {
        this.startTime = System.currentTimeMillis();
        if (StatisticsManager.getInstance().connectType.equals("WIFI")) {
            WifiInfo connectionInfo = StatisticsManager.getInstance().getWifiManager().getConnectionInfo();
            this.signal = String.valueOf(connectionInfo.getRssi());
            return;
        }
        this.signal = StatisticsManager.lastSignal;
    }

    /**
     * Duration is derived here and nowhere else, so it stays 0 until this is called. For example,
     * start 1000 and end 1250 give 250, and an end earlier than the start gives a negative value.
     */
    public final void setEndTime(long endTime) {
        this.endTime = endTime;
        this.duration = this.endTime - this.startTime;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getStatusCode() {
        return this.statusCode;
    }

    public final void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public final String getHeaderValue() {
        return this.headerValue;
    }

    public final void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }

    public final String getContentLength() {
        return this.contentLength;
    }

    public final void setContentLength(String contentLength) {
        this.contentLength = contentLength;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final long getStartTime() {
        return this.startTime;
    }
}
