/*
 * Wraps an OkHttp 3 call so that failures land in the current thread's RequestTracker entry;
 * request, cancel, isExecuted and isCanceled pass straight to the wrapped call. execute catches
 * synchronous failures. For asynchronous ones, enqueue wraps the caller's callback in
 * Okhttp3TrackingCallback.
 */
package com.mivaro.statistics.tools.manager;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.StatisticsUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public final class Okhttp3TrackingCall implements Call {
    private Call delegate;

    public Okhttp3TrackingCall(Call call) {
        this.delegate = call;
    }

    @Override
    public Request request() {
        return delegate.request();
    }

    @Override
    public Response execute() throws IOException {
        try {
            return delegate.execute();
        } catch (IOException e) {
            HttpInformationEntry entry = RequestTracker.current().getEntry();
            StatisticsUtils.fillExceptionInfo(entry, e);
            RequestTracker.current().markComplete();
            RequestTracker.current().flush();
            throw e;
        }
    }

    @Override
    public void enqueue(Callback callback) {
        delegate.enqueue(new Okhttp3TrackingCallback(callback));
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isExecuted() {
        return delegate.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }
}
