/*
 * Records send-phase timestamps for one request by overriding the header and body send steps of an
 * HttpClient DefaultClientConnection. Each override writes into the entry reached through
 * outer.owner.getEntry(). sendStart is stamped just before the header is written, and sendEnd
 * after the header and again after the body, so sendEnd ends at the last completed write.
 * firstPkgStart is copied from sendEnd each time, marking when waiting for the response begins.
 */
package com.mivaro.statistics.tools.httpclient;

import com.mivaro.statistics.tools.StatLogger;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.conn.DefaultClientConnection;

/**
 * Wrap to capture time for send request header and send request body during connection.
 *
 */
final class SingleConnTimingConnection extends DefaultClientConnection {
    /**
     * Source of the timing entry; every timestamp write goes through it, so it is set in the
     * constructor before any send can run.
     */
    final SNSingleClientConnManager$1 outer;

    SingleConnTimingConnection(SNSingleClientConnManager$1 outerInstance) {
        super();
        outer = outerInstance;
    }

    @Override
    public final void sendRequestHeader(HttpRequest httprequest)
            throws HttpException, IOException {
        // Stamped before super writes anything, so header writing time falls inside the send
        // window.
        outer.owner.getEntry().sendStart = System.currentTimeMillis();
        StatLogger.logDebug((new StringBuilder("--SCC--发送请求头----")).append(httprequest.getRequestLine()).toString());
        super.sendRequestHeader(httprequest);
        outer.owner.getEntry().sendEnd = System.currentTimeMillis();
        // Set from the same reading as sendEnd, so the send window and the wait for the first
        // response bytes meet without a gap.
        outer.owner.getEntry().firstPkgStart = outer.owner.getEntry().sendEnd;
    }

    @Override
    public final void sendRequestEntity(HttpEntityEnclosingRequest httpentityenclosingrequest)
            throws HttpException, IOException {
        StatLogger.logDebug("--SCC--发送请求实体----开始");
        super.sendRequestEntity(httpentityenclosingrequest);
        StatLogger.logDebug("--SCC--发送请求实体----结束，向流写完数据 ");
        // Overwrites the sendEnd left by sendRequestHeader, so for a request with a body the
        // window covers header and body together.
        outer.owner.getEntry().sendEnd = System.currentTimeMillis();
        outer.owner.getEntry().firstPkgStart = outer.owner.getEntry().sendEnd;
    }
}
