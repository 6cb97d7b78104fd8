/*
 * Wraps an HttpClient response entity so that every content stream it hands out records timing and
 * size on one shared request entry. getContent sets the start time once. The returned stream
 * counts bytes until end of stream, then stores the end time and the total length. writeTo reads
 * through that same stream, so streamed output is measured too.
 */
package com.mivaro.statistics.tools.httpclient;

import com.mivaro.statistics.beans.HttpInformationEntry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 响应实体的包装：读取内容时记录剩余包的开始与结束时间，读完时记下实际读到的字节数
 */
public final class InstrumentedHttpEntity extends HttpEntityWrapper {
    private final HttpInformationEntry entry;

    /**
     * entry must not be null, because getContent reads and writes its fields.
     */
    public InstrumentedHttpEntity(HttpEntity entity, HttpInformationEntry entry) {
        super(entity);
        this.entry = entry;
    }

    @Override
    public InputStream getContent() throws IOException {
        // Only the first getContent sets the start, so a later call keeps the earlier time.
        if (entry.remainingPkgStart == 0) {
            entry.remainingPkgStart = System.currentTimeMillis();
        }
        return new FilterInputStream(super.getContent()) {
            // Each stream has its own counter, so every getContent call counts from zero.
            private long count = 0;

            private int counted(int n) {
                // Example: reads of 4096 and 100 bytes followed by -1 store the length as 4196.
                if (n == -1) {
                    entry.remainingPkgEnd = System.currentTimeMillis();
                    entry.setResponseLength(String.valueOf(count));
                } else {
                    count += n;
                }
                return n;
            }

            @Override
            public int read() throws IOException {
                int b = super.read();
                // A single-byte read adds 1, not the value of the byte.
                counted(b == -1 ? -1 : 1);
                return b;
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                return counted(super.read(buffer, off, len));
            }
        };
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Going through getContent instead of the wrapped entity's writeTo sends output through
        // the counting stream. FilterInputStream.read(byte[]) calls the three-argument read, so
        // each chunk is counted exactly once.
        InputStream in = getContent();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closed even when writing to out throws.
            in.close();
        }
    }
}
