/*
 * Accumulates the timing and metadata of one HTTP request and turns it into a single report line.
 * The constructor fixes the start time and a trace id, and the public phase fields and setters are
 * filled in as the request proceeds. toString converts each start/end pair into a duration through
 * span. Text fields default to "" and the network-check fields come from NetCheckInfo, so a partly
 * filled entry still yields all twenty-two fields.
 */
package com.mivaro.statistics.beans;

import com.mivaro.statistics.tools.StatisticsUtils;

import java.util.UUID;

/**
 * 一次 HTTP 请求的记录。时序字段为毫秒时间戳，0 表示未发生。上报格式：
 * 开始时间|url|状态码|响应长度|总耗时|dns|connect|ssl|send|首包|剩余包|重定向|异常码|异常名|异常信息|请求头|响应头|
 * 加速标记|traceId|dns检测|traceroute检测|ping检测
 */
public class HttpInformationEntry extends NetCheckInfo {
    public long startTime;
    public long endTime;
    public long dnsStart;
    public long dnsEnd;
    public long connectStart;
    public long connectEnd;
    public long secureConnStart;
    public long secureConnEnd;
    public long sendStart;
    public long sendEnd;
    public long firstPkgStart;
    public long firstPkgEnd;
    public long remainingPkgStart;
    public long remainingPkgEnd;
    public long redirectStart;
    public long redirectEnd;

    private final String hiroTraceId;
    private String statusCode = "";
    private String responseLength = "";
    private String exceptionName = "";
    private String exceptionInfo = "";
    private String requestHead = "";
    private String responseHead = "";
    private String maaFast = "";

    public HttpInformationEntry() {
        startTime = System.currentTimeMillis();
        // A random UUID with its hyphens stripped, giving 32 hex characters; it is fixed for the
        // life of the entry.
        hiroTraceId = UUID.randomUUID().toString().replace("-", "");
    }

    /** 请求头中携带的链路追踪 id */
    public String getHiro_trace_id_key() {
        // The key getters and the type value return fixed strings; only the id differs per entry.
        return "hiro_trace_id";
    }

    public String getHiro_trace_id() {
        return hiroTraceId;
    }

    public String getHiro_trace_type_key() {
        return "hiro_trace_type";
    }

    public String getHiro_trace_type() {
        return "android";
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFirstPkgEnd(long firstPkgEnd) {
        this.firstPkgEnd = firstPkgEnd;
    }

    public long getRedirectStart() {
        return redirectStart;
    }

    public void setRedirectStart(long redirectStart) {
        this.redirectStart = redirectStart;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setResponseLength(String responseLength) {
        this.responseLength = responseLength;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public void setRequestHead(String requestHead) {
        this.requestHead = requestHead;
    }

    public void setResponseHead(String responseHead) {
        this.responseHead = responseHead;
    }

    public void setMaaFast(String maaFast) {
        this.maaFast = maaFast;
    }

    private static long span(long start, long end) {
        // A phase counts only when its start was recorded and its end is not earlier. For example,
        // dns from 1000 to 1040 gives 40, while a missing start (0), or an end still 0 after a
        // start of 1000, gives 0.
        return start > 0 && end >= start ? end - start : 0;
    }

    @Override
    public String toString() {
        // Only exceptionInfo and the two header texts go through encodeBase64; the URL and the
        // other strings are written raw.
        return join(StatisticsUtils.formatTimestamp(startTime), getRequestHostUrl(), statusCode, responseLength,
                span(startTime, endTime), span(dnsStart, dnsEnd), span(connectStart, connectEnd),
                span(secureConnStart, secureConnEnd), span(sendStart, sendEnd), span(firstPkgStart, firstPkgEnd),
                span(remainingPkgStart, remainingPkgEnd), span(redirectStart, redirectEnd), getExceptionCode(),
                exceptionName, StatisticsUtils.encodeBase64(exceptionInfo), StatisticsUtils.encodeBase64(requestHead),
                StatisticsUtils.encodeBase64(responseHead), maaFast, hiroTraceId, getDnsValue(), getTracerouteValue(),
                getPingValue());
    }
}
