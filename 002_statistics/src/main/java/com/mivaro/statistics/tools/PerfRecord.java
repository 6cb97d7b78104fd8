/*
 * Mutable holder for one sampled performance reading: a timestamp string, total and process CPU
 * percentages, memory usage and total memory. MonitorThread fills it in through the setters, then
 * adds it to StatisticsManager.runMetrics.
 */
package com.mivaro.statistics.tools;

public final class PerfRecord {
    /**
     * Holds the decimal millisecond string captured when the sample window opens. It has no
     * getter.
     */
    private String timestamp;
    private float cpuPercent;
    private float processCpuPercent;
    private String totalMemory;
    private float memoryUsage;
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

    public final float getProcessCpuPercent() {
        return this.processCpuPercent;
    }

    public final void setProcessCpuPercent(final float processCpuPercent) {
        this.processCpuPercent = processCpuPercent;
    }

    public final String getTotalMemory() {
        return this.totalMemory;
    }

    public final void setTotalMemory(final String totalMemory) {
        this.totalMemory = totalMemory;
    }

    public final float getMemoryUsage() {
        return this.memoryUsage;
    }

    public final void setMemoryUsage(final float memoryUsage) {
        this.memoryUsage = memoryUsage;
    }
}
