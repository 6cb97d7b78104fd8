/*
 * Resolves host names for OkHttp through InetAddress.getAllByName, and while a request is tracked
 * stamps dnsStart and dnsEnd on the current tracker's entry around the lookup.
 */
package okhttp3;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.manager.RequestTracker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class SNDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else if (RequestTracker.isAbsent()) {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        } else {
            HttpInformationEntry entry = RequestTracker.current().getEntry();
            entry.dnsStart = System.currentTimeMillis();
            StatLogger.logDebug("SNDns Start, " + hostname);
            InetAddress[] result = InetAddress.getAllByName(hostname);
            // Skipped when getAllByName throws, so a failed lookup updates dnsStart but not
            // dnsEnd.
            entry.dnsEnd = System.currentTimeMillis();
            StatLogger.logDebug("SNDns End");
            return Arrays.asList(result);
        }
    }
}
