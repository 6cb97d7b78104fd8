/*
 * A Call subclass that records each okhttp 2 request into the calling thread's RequestTracker.
 * Synchronous execute starts a fresh tracker, and its response goes through setResponse, which
 * stores the status, headers and length and wraps the body so the record is submitted once the
 * body is consumed. Asynchronous enqueue wraps the caller's callback in Okhttp2TrackingCallback.
 * Failures fill in the exception info and flush the record at once.
 */
package com.squareup.okhttp;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.StatisticsUtils;
import com.mivaro.statistics.tools.manager.RequestTracker;
import com.mivaro.statistics.tools.okhttp2.Okhttp2TrackingCallback;
import com.mivaro.statistics.tools.okhttp2.Okhttp2TrackingResponseBody;

import java.io.IOException;

/**
 * 记录 okhttp 2 请求的 Call：请求在本线程的 RequestTracker 中计时，响应体读完时提交记录。
 * 放在 okhttp 的包中，才能使用 Call 的受保护构造方法。
 */
public class SNCall extends Call {
    /**
     * Written into the tracker entry both at execute start and again in setResponse, after the
     * constructor's fallback to the request URL.
     */
    private final String requestHostUrl;

    /** requestHostUrl 为 null 时取请求的 URL */
    public SNCall(OkHttpClient client, Request request, String requestHostUrl) {
        super(client, request);
        this.requestHostUrl = requestHostUrl != null ? requestHostUrl : request.urlString();
    }

    @Override
    public Response execute() throws IOException {
        // Clearing first makes current() hand back a new tracker, so timings from an earlier
        // request on this thread cannot leak into this record.
        RequestTracker.clearCurrent();
        RequestTracker tracker = RequestTracker.current();
        tracker.getEntry().setRequestHostUrl(requestHostUrl);
        try {
            return setResponse(super.execute());
        } catch (IOException e) {
            StatisticsUtils.fillExceptionInfo(tracker.getEntry(), e);
            // No response body will ever trigger submission on this path, so the record is
            // completed and flushed here before the exception is rethrown.
            tracker.markComplete();
            tracker.flush();
            throw e;
        }
    }

    @Override
    public void enqueue(Callback responseCallback) {
        super.enqueue(new Okhttp2TrackingCallback(this, responseCallback));
    }

    /** 在本线程的记录中写入响应，并包装响应体；没有响应体时立即提交记录 */
    public Response setResponse(Response response) {
        RequestTracker tracker = RequestTracker.current();
        HttpInformationEntry entry = tracker.getEntry();
        entry.setRequestHostUrl(requestHostUrl);
        // Keeps a first-packet time already set by lower layers and fills it in only while it is
        // still 0.
        if (entry.firstPkgStart == 0) {
            entry.firstPkgStart = System.currentTimeMillis();
        }
        ResponseBody body = response.body();
        long length = -1;
        try {
            // No body counts as length 0; a failing contentLength leaves -1, meaning unknown.
            length = body == null ? 0 : body.contentLength();
        } catch (IOException e) {
            length = -1;
        }
        tracker.recordResponse(length, response.code(), response.headers().toString());
        if (body == null) {
            // Without a body nothing would trigger submission later, so the record is flushed now.
            tracker.flush();
            return response;
        }
        try {
            return response.newBuilder().body(new Okhttp2TrackingResponseBody(body, body.source())).build();
        } catch (IOException e) {
            // If the body's source cannot be obtained, the unwrapped response is returned and the
            // record is flushed now, so the request is still counted.
            tracker.flush();
            return response;
        }
    }
}
