/*
 * Connection operator that builds a ThreadSafeConnTimingConnection from this operator for each new
 * connection instead of the default connection. The owner field keeps the pooled manager reachable
 * from the operator that the connection receives.
 */
package com.mivaro.statistics.tools.httpclient;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

/**
 * SNThreadSafeClientConnManager 的连接工厂：建立 ThreadSafeConnTimingConnection
 */
final class SNThreadSafeClientConnManager$1 extends DefaultClientConnectionOperator {
    /**
     * Package-visible so classes in this package that hold the operator can reach the manager.
     */
    final SNThreadSafeClientConnManager owner;

    SNThreadSafeClientConnManager$1(SNThreadSafeClientConnManager owner, SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
        this.owner = owner;
    }

    @Override
    public OperatedClientConnection createConnection() {
        return new ThreadSafeConnTimingConnection(this);
    }
}
