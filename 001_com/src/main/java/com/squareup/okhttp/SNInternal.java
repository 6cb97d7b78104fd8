/*
 * Stands in for okhttp 2's Internal hook as a forwarding wrapper. Every method passes straight to
 * the wrapped delegate, except two that add timing for the request the current thread's
 * RequestTracker is recording. network() wraps the client's Network in Okhttp2TrackingNetwork so
 * DNS lookups are timed, and connectAndSetOwner stamps connect start and end around the delegate's
 * connect. When the thread has no active tracker, both behave exactly like the delegate.
 */
package com.squareup.okhttp;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.manager.RequestTracker;
import com.mivaro.statistics.tools.okhttp2.Okhttp2TrackingNetwork;

import com.squareup.okhttp.internal.Internal;
import com.squareup.okhttp.internal.InternalCache;
import com.squareup.okhttp.internal.Network;
import com.squareup.okhttp.internal.RouteDatabase;
import com.squareup.okhttp.internal.http.HttpEngine;
import com.squareup.okhttp.internal.http.RouteException;
import com.squareup.okhttp.internal.http.Transport;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

import okio.BufferedSink;
import okio.BufferedSource;

/**
 * okhttp 2 的 Internal：转发每个调用，DNS 解析经 Okhttp2TrackingNetwork 计时，建立连接时记录连接时间
 */
public final class SNInternal extends Internal {
    /**
     * Does all real work; every method dereferences it, so it must be non-null.
     */
    private final Internal delegate;

    public SNInternal(Internal delegate) {
        this.delegate = delegate;
    }

    @Override
    public Transport newTransport(Connection connection, HttpEngine httpEngine) throws IOException {
        return delegate.newTransport(connection, httpEngine);
    }

    @Override
    public boolean clearOwner(Connection connection) {
        return delegate.clearOwner(connection);
    }

    @Override
    public void closeIfOwnedBy(Connection connection, Object owner) throws IOException {
        delegate.closeIfOwnedBy(connection, owner);
    }

    @Override
    public int recycleCount(Connection connection) {
        return delegate.recycleCount(connection);
    }

    @Override
    public void setProtocol(Connection connection, Protocol protocol) {
        delegate.setProtocol(connection, protocol);
    }

    @Override
    public void setOwner(Connection connection, HttpEngine httpEngine) {
        delegate.setOwner(connection, httpEngine);
    }

    @Override
    public boolean isReadable(Connection pooled) {
        return delegate.isReadable(pooled);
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
    public void setCache(OkHttpClient client, InternalCache internalCache) {
        delegate.setCache(client, internalCache);
    }

    @Override
    public InternalCache internalCache(OkHttpClient client) {
        return delegate.internalCache(client);
    }

    @Override
    public void recycle(ConnectionPool pool, Connection connection) {
        delegate.recycle(pool, connection);
    }

    @Override
    public RouteDatabase routeDatabase(OkHttpClient client) {
        return delegate.routeDatabase(client);
    }

    /** 本线程在记录请求时，DNS 解析经 Okhttp2TrackingNetwork 计时 */
    @Override
    public Network network(OkHttpClient client) {
        Network network = delegate.network(client);
        // Untracked threads get the bare Network. The instanceof check keeps an already wrapped
        // Network from being wrapped a second time, because a new wrapper is created on each call
        // rather than stored.
        if (RequestTracker.isAbsent() || network instanceof Okhttp2TrackingNetwork) {
            return network;
        }
        return new Okhttp2TrackingNetwork(network);
    }

    @Override
    public void setNetwork(OkHttpClient client, Network network) {
        // Forwarded unwrapped; network() adds the wrapper at read time, so a Network installed
        // here is still timed when a tracked thread later fetches it.
        delegate.setNetwork(client, network);
    }

    @Override
    public void connectAndSetOwner(OkHttpClient client, Connection connection, HttpEngine owner, Request request)
            throws RouteException {
        // No tracker on this thread: a plain forward with no timing.
        if (RequestTracker.isAbsent()) {
            delegate.connectAndSetOwner(client, connection, owner, request);
            return;
        }
        // Fetched before connecting, so the stamps below land on the entry of the request that
        // opened this connection.
        HttpInformationEntry entry = RequestTracker.current().getEntry();
        // The interval spans the delegate's whole connectAndSetOwner. If it throws RouteException,
        // connectStart stays set while connectEnd and sendStart stay untouched.
        entry.connectStart = System.currentTimeMillis();
        delegate.connectAndSetOwner(client, connection, owner, request);
        entry.connectEnd = System.currentTimeMillis();
        // Sending is taken to begin the moment the connection is ready, so the send phase starts
        // at connectEnd.
        entry.sendStart = entry.connectEnd;
    }

    @Override
    public void apply(ConnectionSpec tlsConfiguration, SSLSocket sslSocket, boolean isFallback) {
        delegate.apply(tlsConfiguration, sslSocket, isFallback);
    }

    @Override
    public void callEnqueue(Call call, Callback responseCallback, boolean forWebSocket) {
        delegate.callEnqueue(call, responseCallback, forWebSocket);
    }

    @Override
    public void callEngineReleaseConnection(Call call) throws IOException {
        delegate.callEngineReleaseConnection(call);
    }

    @Override
    public Connection callEngineGetConnection(Call call) {
        return delegate.callEngineGetConnection(call);
    }

    @Override
    public BufferedSource connectionRawSource(Connection connection) {
        return delegate.connectionRawSource(connection);
    }

    @Override
    public BufferedSink connectionRawSink(Connection connection) {
        return delegate.connectionRawSink(connection);
    }

    @Override
    public void connectionSetOwner(Connection connection, Object owner) {
        delegate.connectionSetOwner(connection, owner);
    }
}
