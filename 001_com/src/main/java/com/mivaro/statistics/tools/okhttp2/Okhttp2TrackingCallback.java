/*
 * Wraps an OkHttp 2 callback. A failure is recorded, completed and flushed in the current thread's
 * RequestTracker before the caller's callback runs, and a response is passed on through the
 * SNCall.
 */
package com.mivaro.statistics.tools.okhttp2;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.SNCall;
import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.StatisticsUtils;
import com.mivaro.statistics.tools.manager.RequestTracker;

import java.io.IOException;

public final class Okhttp2TrackingCallback implements Callback {
    private SNCall call;
    private Callback responseCallback;
    public Okhttp2TrackingCallback(SNCall call, Callback responseCallback) {
        this.call = call;
        this.responseCallback = responseCallback;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        HttpInformationEntry entry = RequestTracker.current().getEntry();
        StatisticsUtils.fillExceptionInfo(entry, e);
        RequestTracker.current().markComplete();
        RequestTracker.current().flush();
        responseCallback.onFailure(request, e);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // The caller receives whatever call.setResponse returns for this response, not necessarily
        // the original object; nothing is flushed here.
        responseCallback.onResponse(call.setResponse(response));
    }
}
