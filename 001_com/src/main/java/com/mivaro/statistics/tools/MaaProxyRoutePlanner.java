/*
 * Picks the HttpClient route for a request, and may send plain http traffic through a MAA proxy.
 * determineRoute uses a forced route when one exists. Otherwise it asks resolveMaaProxy, starting
 * from the request's default proxy parameter, and falls back to the inherited proxy-selector
 * lookup when that gives null. resolveMaaProxy applies a chain of checks: the scheme, global
 * switches, whitelist membership and a DNS speed test. It records the fast or not-fast result on
 * the entry.
 */
package com.mivaro.statistics.tools;

import com.mivaro.maa.MAAGlobal;
import com.mivaro.maa.http.HttpOptimizer;
import com.mivaro.statistics.beans.HttpInformationEntry;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class MaaProxyRoutePlanner extends ProxySelectorRoutePlanner {
    
    private HttpInformationEntry entry;
    
    private HttpRequest request;
    
    private String plannerName = "SNProxySelectorRoutePlanner";
    
    public MaaProxyRoutePlanner(SchemeRegistry schreg, HttpInformationEntry entry,
                                HttpRequest request) {
        // A null ProxySelector leaves the inherited planner to use the system default selector
        // when determineProxy is reached.
        super(schreg, null);
        this.entry = entry;
        this.request = request;
    }
    
    @Override
    public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
            throws HttpException {
        if (request == null) {
            throw new IllegalStateException("Request must not be null.");
        }
        /*
         * If we have a forced route, we can do without a target. Use that one, there was already a
         * forced route. MUST check forced route first
         */
        HttpRoute route = ConnRouteParams.getForcedRoute(request.getParams());
        if (route != null) {
            return route;
        }
        if (target == null) {
            throw new IllegalStateException("Target host must not be null.");
        }
        // Optional local bind address taken from the request parameters; it goes into whichever
        // route is built.
        InetAddress local = ConnRouteParams.getLocalAddress(request.getParams());
        // get the default route and choose other proxy
        HttpHost proxy = resolveMaaProxy(target, request,
                (HttpHost) request.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
        // A null result means no proxy is configured, so the platform selector decides; NO_HOST is
        // an explicit direct connection.
        if (proxy == null) {
            proxy = determineProxy(target, request, context);
        } else if (ConnRouteParams.NO_HOST.equals(proxy)) {
            proxy = null;
        }
        // Layered schemes such as https produce a secure route, so a proxied https request is
        // tunnelled.
        boolean secure = this.schemeRegistry.getScheme(target.getSchemeName()).isLayered();
        if (proxy == null) {
            route = new HttpRoute(target, local, secure);
        } else {
            route = new HttpRoute(target, local, proxy, secure);
        }
        return route;
    }
    
    /**
     * 选择捷联的proxy
     * 
     * @param target
     * @param request
     * @param defaultProxy
     * @return 返回当前可能使用的代理
     */
    private HttpHost resolveMaaProxy(HttpHost target, HttpRequest request, HttpHost defaultProxy) {
        // An explicitly configured proxy always takes priority over the MAA proxy.
        if (defaultProxy != null && !ConnRouteParams.NO_HOST.equals(defaultProxy)) {
            return defaultProxy;
        }
        
        // Only http targets are considered, and only while the MAA proxy switch is on.
        if (!"http".equals(target.getSchemeName()) || !MAAGlobal.isMAA_START_PROXY
            || target == null || request == null) {
            return defaultProxy;
        }
        
        URL url = null;
        try {
            URL url0 = new URL(target.toURI());
            URI uri = new URI(request.getRequestLine().getUri());
            url = new URL(url0.getProtocol() + "://" + url0.getAuthority() + uri.getPath());
        } catch (MalformedURLException e) {
        } catch (URISyntaxException e) {
        }
        
        if (url == null) {
            return defaultProxy;
        }
        
        String host = target.getHostName();
        
        if (MAAGlobal.MAA_STATUS == MAAGlobal.maa_status.CLOSE) {
            return defaultProxy;
        }
        
        // A full-URL whitelist match always passes. Otherwise, when filtering is on, the host
        // alone must be listed; with filtering off, any URL passes.
        if (!MAAGlobal.whiteList.contains(url.toString())) {
            if (MAAGlobal.isMAAFilter && !MAAGlobal.whiteList.contains(host)) {
                
                return defaultProxy;
            }
        }
        
        // Only a URL that passes the DNS speed test is sent to the MAA proxy host and port;
        // otherwise the default proxy is kept.
        boolean isFast = HttpOptimizer.isFastestDNSOpen(url);
        if (isFast) {
            defaultProxy = new HttpHost(MAAGlobal.getProxy(), MAAGlobal.PROXY_PORT);
        }
        
        // The entry records whether this whitelisted request used the fast path.
        if (entry != null) {
            if (isFast) {
                entry.setMaaFast(MAAGlobal.WHITE_FAST);
            } else {
                entry.setMaaFast(MAAGlobal.WHITE_NFAST);
            }
        }
        
        return defaultProxy;
    }
    
}
