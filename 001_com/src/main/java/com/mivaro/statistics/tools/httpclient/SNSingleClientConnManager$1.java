/*
 * Connection operator that builds a SingleConnTimingConnection from this operator for each new
 * connection instead of the default connection. The owner field keeps the manager reachable from
 * the operator that the connection receives.
 */
package com.mivaro.statistics.tools.httpclient;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

/**
 * SNSingleClientConnManager 的连接工厂：建立 SingleConnTimingConnection
 */
final class SNSingleClientConnManager$1 extends DefaultClientConnectionOperator {
    /**
     * Package-visible so classes in this package that hold the operator can reach the manager.
     */
    final SNSingleClientConnManager owner;

    SNSingleClientConnManager$1(SNSingleClientConnManager owner, SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
        this.owner = owner;
    }

    @Override
    public OperatedClientConnection createConnection() {
        return new SingleConnTimingConnection(this);
    }
}
