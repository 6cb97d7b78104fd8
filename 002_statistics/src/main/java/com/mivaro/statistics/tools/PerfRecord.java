package com.mivaro.statistics.tools;

/**
 * One sample built by MonitorThread each minute. The timestamp has a setter but no getter. Floats
 * stay 0 and strings null until set.
 */
public final class PerfRecord {
    private String timestamp;
    private float cpuPercent;
    private float memoryRate;
    private String networkType;
    private float flowRate;
    final StatisticsManager owner;

    public PerfRecord(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public final float getCpuPercent() {
        return this.cpuPercent;
    }

    public final void setCpuPercent(final float cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public final float getMemoryRate() {
        return this.memoryRate;
    }

    public final void setMemoryRate(final float memoryRate) {
        this.memoryRate = memoryRate;
    }

    public final String getNetworkType() {
        return this.networkType;
    }

    public final void setNetworkType(final String networkType) {
        this.networkType = networkType;
    }

    public final float getFlowRate() {
        return this.flowRate;
    }

    public final void setFlowRate(final float flowRate) {
        this.flowRate = flowRate;
    }
}
