/*
 * Wraps a socket input stream so that every read that returns data is timed into a READ IoBean
 * tagged with the session id and handed to SocketInstrumentation.syncList. A failing read is
 * reported through collectException with the stream's BasicData and then rethrown unchanged. The
 * single-byte read goes through the array read, so both entry points share one recording path.
 */
package com.mivaro.statistics.tools.stream;

import com.mivaro.statistics.beans.BasicData;
import com.mivaro.statistics.beans.IoBean;
import com.mivaro.statistics.tools.SocketInstrumentation;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * socket 输入流：每次读到数据记一条 READ 的 IoBean，读失败记一条 ErrorBean
 */
public final class TracedInputStream extends FilterInputStream {
    /**
     * Passed only to the exception reporter; sessionId is what tags each IoBean.
     */
    private final BasicData basicData;
    private final String sessionId;

    public TracedInputStream(InputStream in, BasicData basicData, String sessionId) {
        super(in);
        this.basicData = basicData;
        this.sessionId = sessionId;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xFF turns the signed byte into 0..255, so a data byte 0xFF returns 255 and
        // is never confused with -1, the end of stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        IoBean bean = new IoBean();
        bean.setSessionId(sessionId);
        bean.setOperation(IoBean.IoOperation.READ);
        // Started before the delegate read, so the measured time includes any blocking wait for
        // data to arrive.
        bean.start();
        int count;
        try {
            count = super.read(b, off, len);
        } catch (IOException e) {
            SocketInstrumentation.collectException(e, basicData);
            throw e;
        }
        bean.end();
        // End of stream (-1) and zero-byte reads are timed but never submitted, so only reads that
        // delivered bytes leave a record.
        if (count > 0) {
            bean.setBytes(count);
            SocketInstrumentation.syncList(bean);
        }
        return count;
    }
}
