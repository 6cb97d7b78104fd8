/*
 * Wraps OkHttp 2's DNS lookup so that the current RequestTracker entry gets dnsStart and dnsEnd
 * around each resolve.
 */
package com.mivaro.statistics.tools.okhttp2;

import com.squareup.okhttp.internal.Network;
import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.manager.RequestTracker;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Okhttp2TrackingNetwork implements Network {
    Network delegate;

    public Okhttp2TrackingNetwork(Network delegate) {
        this.delegate = delegate;
    }

    @Override
    public InetAddress[] resolveInetAddresses(String host) throws UnknownHostException {
        // current() creates a tracker if the thread has none, so every lookup through this class
        // is timed.
        HttpInformationEntry entry = RequestTracker.current().getEntry();
        entry.dnsStart = System.currentTimeMillis();
        StatLogger.logDebug("SNNetwork DNS Start, " + host);
        // If resolving throws UnknownHostException, dnsEnd stays unset and the exception
        // propagates.
        InetAddress[] addresses = delegate.resolveInetAddresses(host);
        entry.dnsEnd = System.currentTimeMillis();
        StatLogger.logDebug("SNNetwork DNS End");
        return addresses;
    }
}
