/*
 * OkHttp application interceptor that, for calls registered in SNInstrumentation.callRequest, runs
 * its own HttpEngine loop in place of the rest of the chain so it can time sends, redirects and
 * responses and report them through RequestTracker. intercept finds the RealCall by the request's
 * hash code, then either passes the request on unchanged or clears the current tracker, runs
 * getResponse, copies OkHttp's sent and received header times into the entry and records the
 * response. getResponse adds trace headers, drives sendRequest and readResponse with retry and
 * follow-up handling, and writes timestamps into the same entry. Until setHttpClient is called,
 * every request passes through untimed.
 */
package okhttp3;

import android.text.TextUtils;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.SNInstrumentation;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.manager.RequestTracker;
import com.mivaro.statistics.tools.manager.TrackingResponseBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.util.Collections;

import okhttp3.internal.http.HttpEngine;
import okhttp3.internal.http.OkHeaders;
import okhttp3.internal.http.RequestException;
import okhttp3.internal.http.RouteException;
import okhttp3.internal.http.StreamAllocation;

public class SNInterceptor implements Interceptor {

    /**
     * Client used to build every HttpEngine; while null, intercept tracks nothing.
     */
    private OkHttpClient mHttpClient;

    /**
     * Returns the RealCall stored under the request's hash code and removes it, so each stored
     * call is consumed by one intercept; null sends the request down the normal chain.
     */
    public RealCall getLocalCall(Request request) {
        if (SNInstrumentation.callRequest.containsKey(request.hashCode())) {
            RealCall realCall = (RealCall) SNInstrumentation.callRequest.get(request.hashCode());
            SNInstrumentation.callRequest.remove(request.hashCode());
            return realCall;
        }

        return null;
    }


    public void setHttpClient(OkHttpClient client) {
        mHttpClient = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        StatLogger.logDebug("SNInterceptor intercept start.");
        boolean forWebSocket = false;
        // Reads the private forWebSocket flag of the chain by reflection; for other chain types or
        // a missing or inaccessible field the flag stays false.
        try {
            if (chain instanceof RealCall.ApplicationInterceptorChain) {
                Field mField = ((RealCall.ApplicationInterceptorChain) chain).getClass().getDeclaredField("forWebSocket");
                mField.setAccessible(true);
                forWebSocket = mField.getBoolean(chain);
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }

        Response response = null;

        RealCall call = getLocalCall(chain.request());
        if (mHttpClient == null || call == null) {
            response = chain.proceed(chain.request());
        } else {
            // Cleared before getResponse and the code below each call RequestTracker.current(), so
            // both work on the tracker current() yields after this reset.
            RequestTracker.clearCurrent();
            response = getResponse(chain.request(), forWebSocket, call);

            // Integer division groups by first digit: 204 gives 2 and counts as success, 301 gives
            // 3 and does not.
            boolean isSuccess = response.code() / 100 == 2;
            if (isSuccess) {
                // Only 2xx responses get their body rebuilt through TrackingResponseBuilder; other
                // codes are flushed right after recording instead.
                response = new TrackingResponseBuilder(response.newBuilder())
                        .body(response.body())
                        .build();
            }

            String headers = "";

            RequestTracker tracker = RequestTracker.current();
            try {
                if (response.headers().size() > 0) {
                    // Wrapping the Headers in a one-element list puts its text inside square
                    // brackets.
                    headers = Collections.singletonList(response.headers()).toString();
                    // These OkHttp headers carry epoch milliseconds; sentMillis replaces the
                    // sendStart set during getResponse.
                    String sentMillis = response.header(OkHeaders.SENT_MILLIS);
                    String receivedMillis = response.header(OkHeaders.RECEIVED_MILLIS);
                    if (sentMillis != null) {
                        // Long.valueOf throws on a non-numeric value; the catch below logs it and
                        // the remaining fields in this block are not set.
                        tracker.getEntry().sendStart = Long.valueOf(sentMillis);
                    }
                    if (receivedMillis != null) {
                        tracker.getEntry().setFirstPkgEnd(Long.valueOf(receivedMillis));
                    }
                    //对connectEnd secureConnEnd两个时间赋值
                    if (tracker.getEntry().secureConnStart > 0) {
                        // A positive secureConnStart means a TLS handshake was timed, so sendStart
                        // closes the handshake; otherwise it closes the plain connect.
                        tracker.getEntry().secureConnEnd = tracker.getEntry().sendStart;
                    } else {
                        tracker.getEntry().connectEnd = tracker.getEntry().sendStart;
                    }
                }
            } catch (Exception ex) {
                StatLogger.logError("okhttp3 SNInterceptor intercept failure, " + ex.getMessage());
            }
            // Runs even when header handling failed; contentLength is -1 when the body length is
            // unknown.
            tracker.recordResponse(response.body().contentLength(), response.code(), headers);
            if (!isSuccess) {
                //当返回码不是2开头的时候，直接执行flush
                tracker.flush();
            }
        }
        return response;
    }

    /**
     * Executes {@code request} through an {@link HttpEngine}, following redirects and
     * recording timing into the current entry.
     *
     */
    Response getResponse(Request request1, boolean forWebSocket, RealCall call) throws IOException {
        StatLogger.logDebug("SNInterceptor getResponse start. url: " + request1.url().toString());
        Request request = request1;
        RequestBody body = request.body();
        // Sets framing headers from the body: a known length such as 12 gives Content-Length 12
        // and drops Transfer-Encoding, while -1 gives chunked and drops Content-Length.
        if (body != null) {
            Request.Builder builder = request.newBuilder();

            MediaType contentType = body.contentType();
            if (contentType != null) {
                builder.header("Content-Type", contentType.toString());
            }

            long contentLength = body.contentLength();
            if (contentLength != -1) {
                builder.header("Content-Length", Long.toString(contentLength));
                builder.removeHeader("Transfer-Encoding");
            } else {
                builder.header("Transfer-Encoding", "chunked");
                builder.removeHeader("Content-Length");
            }

            request = builder.build();
        }

        // Create the initial HTTP engine. Retries and redirects need new engine for each attempt.
        HttpInformationEntry entry = RequestTracker.current().getEntry();
        // Only the first URL is kept, since redirects build new engines inside the loop and never
        // return here.
        if (TextUtils.isEmpty(entry.getRequestHostUrl())) {
            entry.setRequestHostUrl(request.url().toString());
        }
        // Trace header names and values both come from the entry; addHeader appends, so any header
        // already present under the same name stays alongside.
        request = request.newBuilder()
                .addHeader(entry.getHiro_trace_id_key(), entry.getHiro_trace_id())
                .addHeader(entry.getHiro_trace_type_key(), entry.getHiro_trace_type())
                .build();
        // Recorded after the trace headers are added, so they appear in the stored request head.
        if (request.headers().size() > 0) {
            entry.setRequestHead(Collections.singletonList(request.headers()).toString());
        }
        // Stored on the call so every loop pass and the cancel check work on the latest engine.
        call.engine = new HttpEngine(mHttpClient, request, false, false, forWebSocket, null, null, null);

        // Counts follow-up requests; more than 20 aborts with a ProtocolException.
        int followUpCount = 0;
        while (true) {
            // Checked before every attempt, including retries and redirects.
            if (call.canceled) {
                call.engine.releaseStreamAllocation();
                throw new IOException("Canceled");
            }

            // Cleared on success and on recovered retries, so the finally block closes and
            // releases the stream only when an exception escapes the loop.
            boolean releaseConnection = true;
            try {
                //建立链接之前做一次记录
                if (entry.getRedirectStart() > 0) {
                    // Once a redirect has begun, each later attempt moves redirectEnd forward, so
                    // it ends at the start of the final attempt.
                    entry.redirectEnd = System.currentTimeMillis();
                }
                // Reset on every attempt, so after retries or redirects the send times describe
                // the last attempt only.
                entry.sendStart = System.currentTimeMillis();//sendRequest
                call.engine.sendRequest();
                entry.sendEnd = System.currentTimeMillis();//sendRequest
                entry.firstPkgStart = entry.sendEnd;
                call.engine.readResponse();

                releaseConnection = false;
            } catch (RequestException e) {
                // The attempt to interpret the request failed. Give up.
                throw e.getCause();
            } catch (RouteException e) {
                // The attempt to connect via a route failed. The request will not have been sent.
                HttpEngine retryEngine = call.engine.recover(e.getLastConnectException(), null);
                // continue still runs the finally block, which skips the release because the flag
                // was cleared.
                if (retryEngine != null) {
                    releaseConnection = false;
                    call.engine = retryEngine;
                    continue;
                }
                // Give up; recovery is not possible.
                throw e.getLastConnectException();
            } catch (IOException e) {
                // An attempt to communicate with a server failed. The request may have been sent.
                HttpEngine retryEngine = call.engine.recover(e, null);
                // recover decides whether a new attempt is allowed; null means the error is
                // rethrown and the finally block releases the stream.
                if (retryEngine != null) {
                    releaseConnection = false;
                    call.engine = retryEngine;
                    continue;
                }

                // Give up; recovery is not possible.
                throw e;
            } finally {
                // The attempt failed without recovery. Release any resources.
                if (releaseConnection) {
                    // close hands back the engine's stream allocation, which is released so its
                    // connection is not left held.
                    StreamAllocation streamAllocation = call.engine.close();
                    streamAllocation.release();
                }


            }

            // Read only after readResponse succeeded, since every failure path above either
            // continued or threw.
            Response response = call.engine.getResponse();
            //这种是请求没被重定向的情况，走了正常流程，直接返回response
            Request followUp = call.engine.followUpRequest();

            // No follow-up means this is the final response; web socket calls leave the stream
            // allocation unreleased.
            if (followUp == null) {
                if (!forWebSocket) {
                    call.engine.releaseStreamAllocation();
                }
                return response;
            }

            // On the first redirect, record this attempt's sendStart as the redirect start.
            if (entry.getRedirectStart() == 0) {
                // Only the first redirect sets it, from that attempt's sendStart: a request sent
                // at 1000 then redirected twice keeps redirectStart at 1000.
                entry.setRedirectStart(entry.sendStart);
            }

            StreamAllocation streamAllocation = call.engine.close();

            // Pre-increment makes the 21st follow-up throw, with 21 in the message.
            if (++followUpCount > 20) {
                streamAllocation.release();
                throw new ProtocolException("Too many follow-up requests: " + followUpCount);
            }

            // Keeps the stream allocation only when the follow-up URL can use the same connection;
            // otherwise it is released and null lets the new engine open its own.
            if (!call.engine.sameConnection(followUp.url())) {
                streamAllocation.release();
                streamAllocation = null;
            }

            // The current response is passed in as the prior response of the follow-up engine.
            call.engine = new HttpEngine(mHttpClient, followUp, false, false,
                    forWebSocket, streamAllocation, null, response);
        }
    }

}
