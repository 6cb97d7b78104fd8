/*
 * Single-connection HttpClient manager whose only change is the operator it builds:
 * createConnectionOperator returns an operator that makes timing connections and holds this
 * manager as its owner. getEntry asks RequestTracker each time instead of keeping an entry, so it
 * always reflects the calling thread.
 */
package com.mivaro.statistics.tools.httpclient;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.manager.RequestTracker;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * HttpClient 的连接管理器：它建立的连接（SingleConnTimingConnection）把发送请求的时间记在本线程正在记录的请求上
 */
public class SNSingleClientConnManager extends SingleClientConnManager {

    public SNSingleClientConnManager(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    /** 本线程正在记录的请求 */
    public HttpInformationEntry getEntry() {
        return RequestTracker.current().getEntry();
    }

    @Override
    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schemeRegistry) {
        return new SNSingleClientConnManager$1(this, schemeRegistry);
    }
}
