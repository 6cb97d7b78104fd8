/*
 * Wraps OkHttp 3's Internal hook object, forwarding every call with its arguments unchanged and
 * adding connection timestamps to the current RequestTracker entry in two places. apply stamps
 * connectEnd just before the TLS configuration is applied to the socket and secureConnStart just
 * after it. put stamps connectStart once the delegate has added the connection to the pool. Both
 * first check isAbsent, because calling current() on a thread with no tracker would register a new
 * one; untracked threads therefore get no timestamps and no tracker.
 */
package com.mivaro.statistics.tools.manager;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.StatLogger;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.internal.Internal;
import okhttp3.internal.InternalCache;
import okhttp3.internal.RouteDatabase;
import okhttp3.internal.http.StreamAllocation;
import okhttp3.internal.io.RealConnection;

public final class Okhttp3TrackingInternal extends Internal {
    /**
     * The Internal instance being wrapped; every call ends up here, including the two that add
     * timestamps.
     */
    private Internal delegate;
    public Okhttp3TrackingInternal(Internal internal) {
        this.delegate = internal;
    }

    @Override
    public void addLenient(Headers.Builder builder, String line) {
        delegate.addLenient(builder, line);
    }

    @Override
    public void addLenient(Headers.Builder builder, String name, String value) {
        delegate.addLenient(builder, name, value);
    }

    @Override
    public void setCache(OkHttpClient.Builder builder, InternalCache internalCache) {
        delegate.setCache(builder, internalCache);
    }

    @Override
    public InternalCache internalCache(OkHttpClient client) {
        return delegate.internalCache(client);
    }

    @Override
    public RealConnection get(ConnectionPool pool, Address address, StreamAllocation streamAllocation) {
        return delegate.get(pool, address, streamAllocation);
    }

    @Override
    public void apply(ConnectionSpec tlsConfiguration, SSLSocket sslSocket,
            boolean isFallback) {

        if(RequestTracker.isAbsent()){
            delegate.apply(tlsConfiguration, sslSocket, isFallback);
            return;
        }
        StatLogger.logDebug("SNInternal3 apply start, set connectEnd time");
        HttpInformationEntry entry = RequestTracker.current().getEntry();
        // The two stamps bracket the delegate call, so secureConnStart minus connectEnd is the
        // time spent applying the TLS configuration; for example, 1000 and 1012 give 12 ms.
        entry.connectEnd = System.currentTimeMillis();
        delegate.apply(tlsConfiguration, sslSocket, isFallback);
        entry.secureConnStart = System.currentTimeMillis();
        StatLogger.logDebug("SNInternal3 apply end, set secureConnStart time");
    }

    @Override
    public HttpUrl getHttpUrlChecked(String url) throws MalformedURLException, UnknownHostException {
        return delegate.getHttpUrlChecked(url);
    }

    @Override
    public void put(ConnectionPool pool, RealConnection realConnection) {
        if(RequestTracker.isAbsent()){
            delegate.put(pool, realConnection);
            return;
        }
        // If the pool put throws, the exception passes out and no connectStart is stored.
        delegate.put(pool, realConnection);
        StatLogger.logDebug("SNInternal3 put start, set connectStart time");
        RequestTracker.current().getEntry().connectStart = System.currentTimeMillis();
    }

    @Override
    public boolean connectionBecameIdle(ConnectionPool pool, RealConnection connection) {
        return delegate.connectionBecameIdle(pool, connection);
    }

    @Override
    public RouteDatabase routeDatabase(ConnectionPool connectionPool) {
        return delegate.routeDatabase(connectionPool);
    }

    @Override
    public void callEnqueue(Call call, Callback responseCallback, boolean forWebSocket) {
        delegate.callEnqueue(call, responseCallback, forWebSocket);
    }

    @Override
    public StreamAllocation callEngineGetStreamAllocation(Call call) {
        return delegate.callEngineGetStreamAllocation(call);
    }
}
