/*
 * Times one socket connection. start stamps the begin time, and setConnectTime may supply a
 * measured duration. end stamps the end time and fills in the duration when none was given.
 */
package com.mivaro.statistics.beans;

/**
 * socket 连接：sessionId|traceInfo(远端地址)|开始时间|结束时间|连接耗时
 */
public class BasicData extends BaseBean {
    private String sessionId;
    private String traceInfo;
    private long startTime;
    private long endTime;
    private long connectTime;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(String traceInfo) {
        this.traceInfo = traceInfo;
    }

    /** 非阻塞连接由 finishConnect 给出的连接耗时 */
    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /** 结束连接计时；未设置连接耗时时取开始到结束的时长 */
    public void end() {
        endTime = System.currentTimeMillis();
        // With start at 1000, end at 1250 and no earlier setConnectTime, connectTime becomes 250;
        // a nonzero value set earlier is kept, and without start it stays 0.
        if (connectTime == 0 && startTime > 0) {
            connectTime = endTime - startTime;
        }
    }

    @Override
    public String toString() {
        return join(sessionId, traceInfo, startTime, endTime, connectTime);
    }
}
