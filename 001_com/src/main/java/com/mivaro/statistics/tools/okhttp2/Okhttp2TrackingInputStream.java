/*
 * Wraps an OkHttp 2 response stream. At end of stream or on close, it stamps the end time on the
 * current thread's request entry and flushes the entry. Both read methods pass their result
 * through finishAt, which acts only on -1.
 */
package com.mivaro.statistics.tools.okhttp2;

import com.mivaro.statistics.tools.manager.RequestTracker;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 响应体的输入流：读到结尾或关闭时记录剩余包结束时间并提交本线程的请求记录
 */
public final class Okhttp2TrackingInputStream extends FilterInputStream {

    public Okhttp2TrackingInputStream(InputStream in) {
        super(in);
    }

    private int finishAt(int result) {
        if (result == -1) {
            finish();
        }
        return result;
    }

    private void finish() {
        // Does nothing when no request is being tracked on this thread, so the stream records
        // nothing there.
        if (!RequestTracker.isAbsent()) {
            RequestTracker.current().getEntry().remainingPkgEnd = System.currentTimeMillis();
            RequestTracker.current().flush();
        }
    }

    @Override
    public int read() throws IOException {
        return finishAt(super.read());
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return finishAt(super.read(b, off, len));
    }

    @Override
    public void close() throws IOException {
        // The underlying stream is closed first, so the end time is taken after close returns.
        super.close();
        finish();
    }
}
