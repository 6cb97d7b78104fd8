/*
 * Wraps an OkHttp 2 response body so that reads of its source are logged and can finish the
 * request's record in RequestTracker. contentType, contentLength and close go to the wrapped body,
 * while source() returns an Okhttp2TrackingSource over the source given to the constructor. The
 * no-argument readByteArray stamps remainingPkgEnd and flushes once the whole body is read, and
 * closing the tracking source flushes after closing its delegate. Every other source method
 * forwards, most after a log line. Since flush acts only on a complete tracker, these calls end
 * the record only after a response or failure has been marked.
 */
package com.mivaro.statistics.tools.okhttp2;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.manager.RequestTracker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;
import okio.Sink;
import okio.Timeout;

public final class Okhttp2TrackingResponseBody extends ResponseBody{
    /**
     * Serves type, length and close; nothing reads from it through this class.
     */
    private ResponseBody delegate;
    private BufferedSource source;

    public Okhttp2TrackingResponseBody(ResponseBody body, BufferedSource bufferedSource) {
        this.delegate = body;
        // Reads go to a wrapper around the constructor's source, not around the wrapped body's own
        // source.
        source = new Okhttp2TrackingSource(bufferedSource);
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        // OkHttp 2's contentLength can throw IOException, which passes through unchanged.
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        return source;
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped body directly, so Okhttp2TrackingSource.close and its flush do not
        // run on this path.
        delegate.close();
    }

    public final class Okhttp2TrackingSource implements BufferedSource {
        /**
         * Shadows the outer delegate; here it is the source being read.
         */
        BufferedSource delegate;

        public Okhttp2TrackingSource(BufferedSource source) {
            this.delegate = source;
        }

        @Override
        public void close() throws IOException {
            // Flush runs only after the wrapped source has closed without throwing. On a thread
            // with no tracker, current() registers a fresh READY one, which flush leaves in place.
            delegate.close();
            StatLogger.logDebug("close()");
            RequestTracker.current().flush();
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            // The log shows the byteCount asked for; the return value is what was read, or -1 at
            // the end.
            StatLogger.logDebug("read "+byteCount);
            return delegate.read(sink, byteCount);
        }

        @Override
        public Timeout timeout() {
            // Unlike most forwards in this class, timeout writes no log line.
            return delegate.timeout();
        }

        @Override
        public Buffer buffer() {
            return delegate.buffer();
        }

        @Override
        public boolean exhausted() throws IOException {
            return delegate.exhausted();
        }

        @Override
        public long indexOf(byte value) throws IOException {
            return delegate.indexOf(value);
        }

        @Override
        public long indexOf(ByteString bytes) throws IOException {
            return delegate.indexOf(bytes);
        }

        @Override
        public long indexOf(byte b, long fromIndex) throws IOException {
            return delegate.indexOf(b, fromIndex);
        }

        @Override
        public long indexOf(ByteString bytes, long fromIndex) throws IOException {
            return delegate.indexOf(bytes, fromIndex);
        }

        @Override
        public long indexOfElement(ByteString targetBytes) throws IOException {
            return delegate.indexOfElement(targetBytes);
        }

        @Override
        public long indexOfElement(ByteString targetBytes, long fromIndex) throws IOException {
            return delegate.indexOfElement(targetBytes, fromIndex);
        }

        @Override
        public InputStream inputStream() {
            // Stream reads go through Okhttp2TrackingInputStream instead of this class, so none of
            // the logging or flushing here applies to them.
            return new Okhttp2TrackingInputStream(delegate.inputStream());
        }

        @Override
        public int read(byte[] sink) throws IOException {
            // Reads first, then logs, so the logged value is the byte count returned; for example,
            // 8192 for a full buffer or -1 when exhausted.
            int i = delegate.read(sink);
            StatLogger.logDebug("read byte[] " + i);
            return i;
        }

        @Override
        public int read(byte[] sink, int offset, int byteCount) throws IOException {
            StatLogger.logDebug("read byte[] " + offset + " " + byteCount);
            return delegate.read(sink, offset, byteCount);
        }

        @Override
        public long readAll(Sink sink) throws IOException {
            StatLogger.logDebug("readAll ");
            return delegate.readAll(sink);
        }

        @Override
        public byte readByte() throws IOException {
            StatLogger.logDebug("readByte()");
            return delegate.readByte();
        }

        @Override
        public byte[] readByteArray() throws IOException {
            // The full read must succeed before the stamp: an exception skips both remainingPkgEnd
            // and flush.
            byte[] bytes = delegate.readByteArray();
            StatLogger.logDebug("readByteArray()");
            // With remainingPkgStart set by recordResponse, the difference is the body read time;
            // for example, start 2000 and end 2045 give 45 ms.
            RequestTracker.current().getEntry().remainingPkgEnd = System.currentTimeMillis();
            // A complete tracker is removed here, so a later close on this source meets a new,
            // empty one.
            RequestTracker.current().flush();
            return bytes;
        }

        @Override
        public byte[] readByteArray(long byteCount) throws IOException {
            StatLogger.logDebug("readByteArray " + byteCount);
            // Bounded reads leave the record open; only the unbounded readByteArray or close can
            // flush it.
            return delegate.readByteArray(byteCount);
        }

        @Override
        public ByteString readByteString() throws IOException {
            StatLogger.logDebug("readByteString ");
            return delegate.readByteString();
        }

        @Override
        public ByteString readByteString(long byteCount) throws IOException {
            StatLogger.logDebug("readByteString " + byteCount);
            return delegate.readByteString(byteCount);
        }

        @Override
        public long readDecimalLong() throws IOException {
            StatLogger.logDebug("readDecimalLong ");
            return delegate.readDecimalLong();
        }

        @Override
        public void readFully(byte[] sink) throws IOException {
            StatLogger.logDebug("readFully ");
            delegate.readFully(sink);
        }

        @Override
        public void readFully(Buffer sink, long byteCount) throws IOException {
            StatLogger.logDebug("readFully " + byteCount);
            delegate.readFully(sink, byteCount);
        }

        @Override
        public long readHexadecimalUnsignedLong() throws IOException {
            StatLogger.logDebug("readHexadecimalUnsignedLong ");
            return delegate.readHexadecimalUnsignedLong();
        }

        @Override
        public int readInt() throws IOException {
            StatLogger.logDebug("readInt()");
            return delegate.readInt();
        }

        @Override
        public int readIntLe() throws IOException {
            StatLogger.logDebug("readIntLe()");
            return delegate.readIntLe();
        }

        @Override
        public long readLong() throws IOException {
            StatLogger.logDebug("readLong()");
            return delegate.readLong();
        }

        @Override
        public long readLongLe() throws IOException {
            StatLogger.logDebug("readLongLe()");
            return delegate.readLongLe();
        }

        @Override
        public short readShort() throws IOException {
            StatLogger.logDebug("readShort()");
            return delegate.readShort();
        }

        @Override
        public short readShortLe() throws IOException {
            StatLogger.logDebug("readShortLe()");
            return delegate.readShortLe();
        }

        @Override
        public String readString(Charset charset) throws IOException {
            StatLogger.logDebug("readString()");
            // Text reads only log; they never stamp remainingPkgEnd.
            return delegate.readString(charset);
        }

        @Override
        public String readString(long byteCount, Charset charset) throws IOException {
            StatLogger.logDebug("readString()" + byteCount);
            return delegate.readString(byteCount, charset);
        }

        @Override
        public String readUtf8() throws IOException {
            StatLogger.logDebug("readUtf8()");
            return delegate.readUtf8();
        }

        @Override
        public String readUtf8(long byteCount) throws IOException {
            StatLogger.logDebug("readUtf8()" + byteCount);
            return delegate.readUtf8(byteCount);
        }

        @Override
        public int readUtf8CodePoint() throws IOException {
            StatLogger.logDebug("readUtf8CodePoint()");
            return delegate.readUtf8CodePoint();
        }

        @Override
        public String readUtf8Line() throws IOException {
            StatLogger.logDebug("readUtf8Line()");
            return delegate.readUtf8Line();
        }

        @Override
        public String readUtf8LineStrict() throws IOException {
            StatLogger.logDebug("readUtf8LineStrict()");
            return delegate.readUtf8LineStrict();
        }

        @Override
        public boolean request(long byteCount) throws IOException {
            StatLogger.logDebug("request()" + byteCount);
            // Returns false when fewer than byteCount bytes can be buffered; require throws
            // instead.
            return delegate.request(byteCount);
        }

        @Override
        public void require(long byteCount) throws IOException {
            StatLogger.logDebug("require" + byteCount);
            delegate.require(byteCount);
        }

        @Override
        public void skip(long byteCount) throws IOException {
            StatLogger.logDebug("skip" + byteCount);
            // Skipping to the end neither stamps nor flushes; close still has to be called to end
            // the record.
            delegate.skip(byteCount);
        }
    }
}
