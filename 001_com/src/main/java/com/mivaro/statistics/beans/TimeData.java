/*
 * Immutable pair fixed at construction and rendered through the shared join, start time before end
 * time.
 */
package com.mivaro.statistics.beans;

/**
 * 前台时段：startTime|endTime
 */
public class TimeData extends BaseBean {
    private final String startTime;
    private final String endTime;

    public TimeData(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return join(startTime, endTime);
    }
}
