/*
 * Base for failure records that carry a request URL, an exception code and the results of DNS,
 * traceroute and ping checks; subclasses include these values in their own reports. The exception
 * code starts as "" and the three check results start null, and both report as empty slots until
 * set.
 */
package com.mivaro.statistics.beans;

/**
 * 需要网络检测的失败记录：请求地址、异常码，以及检测任务填入的 DNS、traceroute 和 ping 结果
 */
public abstract class NetCheckInfo extends BaseBean {
    /**
     * Set directly, or in ErrorBean derived from the remote address.
     */
    private String requestHostUrl;
    private String exceptionCode = "";
    private String dnsValue;
    private String pingValue;
    private String tracerouteValue;

    public String getRequestHostUrl() {
        return requestHostUrl;
    }

    public void setRequestHostUrl(String requestHostUrl) {
        this.requestHostUrl = requestHostUrl;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(String exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public String getDnsValue() {
        return dnsValue;
    }

    public void setDnsValue(String dnsValue) {
        this.dnsValue = dnsValue;
    }

    public String getPingValue() {
        return pingValue;
    }

    public void setPingValue(String pingValue) {
        this.pingValue = pingValue;
    }

    public String getTracerouteValue() {
        return tracerouteValue;
    }

    public void setTracerouteValue(String tracerouteValue) {
        this.tracerouteValue = tracerouteValue;
    }
}
