/*
 * Wraps an OkHttp 3 callback so that an asynchronous failure is recorded, completed and flushed in
 * the RequestTracker of the thread running the callback, before the caller's own callback sees it.
 */
package com.mivaro.statistics.tools.manager;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.StatisticsUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class Okhttp3TrackingCallback implements Callback {
    Callback delegate;

    public Okhttp3TrackingCallback(Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        HttpInformationEntry entry = RequestTracker.current().getEntry();
        StatisticsUtils.fillExceptionInfo(entry, e);
        RequestTracker.current().markComplete();
        RequestTracker.current().flush();
        delegate.onFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        delegate.onResponse(call, response);
        // Runs after the caller's handler; flush does nothing unless the tracker was already
        // marked complete.
        RequestTracker.current().flush();
    }
}
