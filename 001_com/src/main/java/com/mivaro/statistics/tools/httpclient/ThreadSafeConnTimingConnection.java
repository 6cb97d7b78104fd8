/*
 * Timing wrapper around an HttpClient DefaultClientConnection that stamps the start and end of
 * request sending into the entry returned by outer.owner.getEntry(). The header override records
 * sendStart before writing and sendEnd after it, and the body override moves sendEnd to the end of
 * the body write. After each write firstPkgStart is set equal to sendEnd, which starts the wait
 * for the first response bytes. Log lines use a TSCC prefix.
 */
package com.mivaro.statistics.tools.httpclient;

import com.mivaro.statistics.tools.StatLogger;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.conn.DefaultClientConnection;

/**
 * This is a proxy for handle intercept information of send request.
 *
 */
final class ThreadSafeConnTimingConnection extends DefaultClientConnection {
    /**
     * Every timestamp is written through this reference, so the timing entry is shared with
     * whatever else reads outer.owner.
     */
    final SNThreadSafeClientConnManager$1 outer;

    ThreadSafeConnTimingConnection(SNThreadSafeClientConnManager$1 outerInstance) {
        super();
        outer = outerInstance;
    }

    /**
     * Get the moment of start sending request header. 
     */
    @Override
    public final void sendRequestHeader(HttpRequest httprequest)
            throws HttpException, IOException {
        // Taken before super.sendRequestHeader, so header serialization time counts toward
        // sending.
        outer.owner.getEntry().sendStart = System.currentTimeMillis();
        StatLogger.logDebug((new StringBuilder("--TSCC--发送请求头----")).append(httprequest.getRequestLine()).toString());
        super.sendRequestHeader(httprequest);
        // If the header write throws, this line is skipped and sendEnd keeps whatever value it had
        // before.
        outer.owner.getEntry().sendEnd = System.currentTimeMillis();
        outer.owner.getEntry().firstPkgStart = outer.owner.getEntry().sendEnd;
    }

    @Override
    public final void sendRequestEntity(HttpEntityEnclosingRequest httpentityenclosingrequest)
            throws HttpException, IOException {
        StatLogger.logDebug("--TSCC--发送请求实体----开始");
        super.sendRequestEntity(httpentityenclosingrequest);
        StatLogger.logDebug("--TSCC--发送请求实体----结束，向流写完数据 ");
        // Runs only after the whole body has been written, replacing the header-only sendEnd; a
        // request without a body keeps the value set after the header.
        outer.owner.getEntry().sendEnd = System.currentTimeMillis();
        outer.owner.getEntry().firstPkgStart = outer.owner.getEntry().sendEnd;
    }
}
