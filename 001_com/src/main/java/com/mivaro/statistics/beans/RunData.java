/*
 * One running-state report: three time strings followed by a Metrics object whose own
 * comma-separated text becomes the fourth field. Callers fill the metrics in place through
 * getMetrics, since the instance is final and created with the record.
 */
package com.mivaro.statistics.beans;

/**
 * 运行状态数据：time|startTime|endTime|运行指标，运行指标为 "总CPU占用率,应用CPU占用率,cpuAbi,应用内存"
 */
public class RunData extends BaseBean {
    private String time;
    private String startTime;
    private String endTime;
    private final Metrics metrics = new Metrics();

    /** 一次采样或平均后的运行指标 */
    public static final class Metrics {
        private float totalCpuRate;
        private float appCpuRate;
        private String cpuAbi;
        private float appMemory;

        public float getTotalCpuRate() {
            return totalCpuRate;
        }

        public void setTotalCpuRate(float totalCpuRate) {
            this.totalCpuRate = totalCpuRate;
        }

        public float getAppCpuRate() {
            return appCpuRate;
        }

        public void setAppCpuRate(float appCpuRate) {
            this.appCpuRate = appCpuRate;
        }

        public String getCpuAbi() {
            return cpuAbi;
        }

        public void setCpuAbi(String cpuAbi) {
            this.cpuAbi = cpuAbi;
        }

        public float getAppMemory() {
            return appMemory;
        }

        public void setAppMemory(float appMemory) {
            this.appMemory = appMemory;
        }

        @Override
        public String toString() {
            // For totals 12.5 and 3.0, ABI "arm64-v8a" and memory 150.0 this gives
            // "12.5,3.0,arm64-v8a,150.0"; a null ABI leaves ",," in the middle.
            return totalCpuRate + "," + appCpuRate + "," + (cpuAbi == null ? "" : cpuAbi) + "," + appMemory;
        }
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // join appends metrics through its toString, so the commas nest inside one pipe-separated
        // field.
        return join(time, startTime, endTime, metrics);
    }
}
