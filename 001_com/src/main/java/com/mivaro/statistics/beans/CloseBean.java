/*
 * The open time is supplied through setStartTime, while end stamps the current time.
 */
package com.mivaro.statistics.beans;

/**
 * socket 从打开到关闭：sessionId|打开时间|关闭时间
 */
public class CloseBean extends BaseBean {
    private String sessionId;
    private long startTime;
    private long endTime;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Session "s1" opened at 1000 and closed at 5000 reports "s1|1000|5000".
        return join(sessionId, startTime, endTime);
    }
}
