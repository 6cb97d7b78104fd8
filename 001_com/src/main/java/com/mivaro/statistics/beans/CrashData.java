/*
 * Collects one Java crash report as plain strings, set one by one through setters with no
 * validation or defaults. toString emits all seventeen fields, so the report always has sixteen
 * separators. Any field never set is reported as an empty slot because join skips null. The
 * position of each value in the line is fixed by the argument order in toString, not by the
 * setters or the order they are called in.
 */
package com.mivaro.statistics.beans;

/**
 * Java崩溃数据：各字段按声明顺序以 "|" 连接
 */
public class CrashData extends BaseBean {
    /**
     * Every field starts null; a setter called twice keeps only the last value.
     */
    private String startTime;
    private String crashName;
    private String crashReason;
    private String threadName;
    private String pageTrace;
    private String lastPage;
    private String runInfo;
    private String cpuRate;
    private String cpuAbi;
    private String appMemory;
    private String cpuModel;
    private String orientation;
    private String availableStorage;
    private String batteryLevel;
    private String charging;
    private String crashInfo;
    private String userLog;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setCrashName(String crashName) {
        this.crashName = crashName;
    }

    public void setCrashReason(String crashReason) {
        this.crashReason = crashReason;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setPageTrace(String pageTrace) {
        this.pageTrace = pageTrace;
    }

    public void setLastPage(String lastPage) {
        this.lastPage = lastPage;
    }

    public void setRunInfo(String runInfo) {
        this.runInfo = runInfo;
    }

    public void setCpuRate(String cpuRate) {
        this.cpuRate = cpuRate;
    }

    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    public void setAppMemory(String appMemory) {
        this.appMemory = appMemory;
    }

    public void setCpuModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setAvailableStorage(String availableStorage) {
        this.availableStorage = availableStorage;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCharging(String charging) {
        this.charging = charging;
    }

    public void setCrashInfo(String crashInfo) {
        this.crashInfo = crashInfo;
    }

    public void setUserLog(String userLog) {
        this.userLog = userLog;
    }

    @Override
    public String toString() {
        // Adding, removing or reordering an argument here shifts every later field in the report
        // for whatever parses it by position.
        return join(startTime, crashName, crashReason, threadName, pageTrace, lastPage, runInfo, cpuRate, cpuAbi, appMemory, cpuModel, orientation, availableStorage, batteryLevel, charging, crashInfo, userLog);
    }
}
