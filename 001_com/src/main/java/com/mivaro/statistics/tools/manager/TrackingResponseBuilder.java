/*
 * Wraps an OkHttp Response.Builder so that a body passed through this wrapper is held back and, at
 * build time, installed as a tracking body around the original body and its source.
 */
package com.mivaro.statistics.tools.manager;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Response.Builder 的包装：build 时把响应体换成 Okhttp3TrackingResponseBody，读取完毕时记录耗时
 */
public final class TrackingResponseBuilder {
    private final Response.Builder builder;
    private ResponseBody body;

    public TrackingResponseBuilder(Response.Builder builder) {
        this.builder = builder;
    }

    public TrackingResponseBuilder body(ResponseBody body) {
        this.body = body;
        return this;
    }

    public Response build() {
        // When no body was set through this wrapper, the builder's own body is left as it is.
        if (body != null) {
            // source() is taken once here and handed over together with the body.
            builder.body(new Okhttp3TrackingResponseBody(body, body.source()));
        }
        return builder.build();
    }
}
