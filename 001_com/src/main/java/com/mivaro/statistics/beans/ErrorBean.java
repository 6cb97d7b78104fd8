/*
 * Records one socket failure. setTraceInfo also sets the inherited request URL that network checks
 * use, and toString mixes its own fields with the inherited code and check results.
 */
package com.mivaro.statistics.beans;

/**
 * socket 异常：timestamp|sessionId|traceInfo|异常码|异常名|message|dns检测|traceroute检测|ping检测
 */
public class ErrorBean extends NetCheckInfo {
    private String timestamp;
    private String sessionId;
    private String traceInfo;
    private String exceptionName;
    private String message;

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The remote address, which is also the host that a network check examines. */
    public void setTraceInfo(String traceInfo) {
        this.traceInfo = traceInfo;
        setRequestHostUrl(traceInfo == null ? null : "http://" + traceInfo);
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // The check results stay null until a check fills them, which gives empty slots.
        return join(timestamp, sessionId, traceInfo, getExceptionCode(), exceptionName, message, getDnsValue(),
                getTracerouteValue(), getPingValue());
    }
}
