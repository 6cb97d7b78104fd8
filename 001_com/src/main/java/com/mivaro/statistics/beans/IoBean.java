/*
 * Times one socket read or write: start and end stamp the wall clock, and the byte count and
 * operation are set separately.
 */
package com.mivaro.statistics.beans;

/**
 * socket 一次读或写：sessionId|READ或WRITE|开始时间|结束时间|字节数
 */
public class IoBean extends BaseBean {

    public enum IoOperation {
        READ, WRITE
    }

    private String sessionId;
    private IoOperation operation;
    private long startTime;
    private long endTime;
    private long bytes;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setOperation(IoOperation operation) {
        this.operation = operation;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // The operation prints as READ or WRITE, and one never set leaves an empty slot; unset
        // times and bytes print as 0.
        return join(sessionId, operation, startTime, endTime, bytes);
    }
}
