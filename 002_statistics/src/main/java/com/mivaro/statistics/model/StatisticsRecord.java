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
    private String sysData = "";
    private String typeData = "";
    private String runData = "";
    private String httpData = "";
    private String perfData = "";
    private String signal = "";

    public final String getSignal() {
        return this.signal;
    }

    public StatisticsRecord() {
        this.startTime = System.currentTimeMillis();
        if (StatisticsManager.getInstance().connectType.equals("WIFI")) {
            WifiInfo connectionInfo = StatisticsManager.getInstance().getWifiManager().getConnectionInfo();
            this.signal = new StringBuilder(String.valueOf(connectionInfo.getRssi())).toString();
            return;
        }
        this.signal = StatisticsManager.lastReport;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
        this.duration = this.endTime - this.startTime;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final String getSysData() {
        return this.sysData;
    }

    public final void setSysData(String sysData) {
        this.sysData = sysData;
    }

    public final String getTypeData() {
        return this.typeData;
    }

    public final void setTypeData(String typeData) {
        this.typeData = typeData;
    }

    public final String getRunData() {
        return this.runData;
    }

    public final void setRunData(String runData) {
        this.runData = runData;
    }

    public final String getHttpData() {
        return this.httpData;
    }

    public final void setHttpData(String httpData) {
        this.httpData = httpData;
    }

    public final String getPerfData() {
        return this.perfData;
    }

    public final void setPerfData(String perfData) {
        this.perfData = perfData;
    }

    public final long getStartTime() {
        return this.startTime;
    }
}
