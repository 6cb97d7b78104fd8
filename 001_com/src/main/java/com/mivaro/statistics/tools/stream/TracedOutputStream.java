/*
 * Mirrors the traced input stream for writes. Each write is timed into a WRITE IoBean with the
 * session id and submitted through syncList once the delegate accepts it. A failing write is
 * reported with BasicData through collectException and rethrown, with no IoBean submitted.
 */
package com.mivaro.statistics.tools.stream;

import com.mivaro.statistics.beans.BasicData;
import com.mivaro.statistics.beans.IoBean;
import com.mivaro.statistics.tools.SocketInstrumentation;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * socket 输出流：每次写记一条 WRITE 的 IoBean，写失败记一条 ErrorBean
 */
public final class TracedOutputStream extends FilterOutputStream {
    private final BasicData basicData;
    private final String sessionId;

    public TracedOutputStream(OutputStream out, BasicData basicData, String sessionId) {
        super(out);
        this.basicData = basicData;
        this.sessionId = sessionId;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte becomes a one-byte array write, so it is recorded as a WRITE of 1 byte.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        IoBean bean = new IoBean();
        bean.setSessionId(sessionId);
        bean.setOperation(IoBean.IoOperation.WRITE);
        bean.start();
        try {
            // Calls out.write directly instead of super.write, because FilterOutputStream's array
            // write loops over write(int), which here would call back into this method and
            // recurse.
            out.write(b, off, len);
        } catch (IOException e) {
            SocketInstrumentation.collectException(e, basicData);
            throw e;
        }
        bean.end();
        // The requested len is recorded, since an OutputStream write either takes every byte or
        // throws; a zero-length write still produces a record.
        bean.setBytes(len);
        SocketInstrumentation.syncList(bean);
    }
}
