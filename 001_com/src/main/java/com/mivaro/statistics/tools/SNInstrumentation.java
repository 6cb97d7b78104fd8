/*
 * Stands in for networking and WebView calls so that HTTP traffic can be measured and, where
 * enabled, routed through the acceleration proxy or the global HTTPS factory. Each call-site
 * replacement for URL.openConnection, HttpClient.execute, OkUrlFactory.open and OkHttp newCall
 * first asks StatisticsUtils.shouldCollectUrl. A no passes the call through. A yes creates an
 * HttpInformationEntry and wraps the connection, response, handler or call in a type that fills
 * that entry in. Finished entries reach SyncHttpList, which files them into the static normal,
 * resource and error lists and messages StatisticsService's handler once the lists grow past set
 * sizes. The WebView helpers register JS bridge clients in a weak map and set a proxy before each
 * page load, and every add to a shared list in this class locks the list object itself.
 */
package com.mivaro.statistics.tools;

import android.text.TextUtils;
import android.webkit.WebView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.SNCall;
import com.squareup.okhttp.SNInternal;
import com.squareup.okhttp.internal.Internal;
import com.mivaro.maa.GlobalContext;
import com.mivaro.maa.MAAGlobal;
import com.mivaro.maa.http.HttpOptimizer;
import com.mivaro.maa.utils.ProxySettings;
import com.mivaro.statistics.agent.annotation.ReplaceCallSite;
import com.mivaro.statistics.beans.BaseBean;
import com.mivaro.statistics.beans.CodePerfBean;
import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.beans.AjaxData;
import com.mivaro.statistics.beans.JsErrorData;
import com.mivaro.statistics.beans.WebViewInfo;
import com.mivaro.statistics.tools.manager.Okhttp3TrackingCall;
import com.mivaro.statistics.tools.manager.Okhttp3TrackingInternal;
import com.mivaro.statistics.tools.manager.RequestTracker;
import com.mivaro.statistics.tools.httpclient.InstrumentedHttpEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.SNDns;
import okhttp3.SNInterceptor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 此类的方法参数不能变, 脚本需要使用
 */
public class SNInstrumentation {
    /**
     * Entries whose URL passed SyncHttpList's filters and does not end in a static-resource
     * suffix; their count plus mRHttpInfoList's decides when handler message 1 is sent.
     */
    public static List<HttpInformationEntry> mHttpInfoList = new ArrayList<HttpInformationEntry>();
    /**
     * Error entries collected by addToErrorList when error sampling is on; growing past 50 sends
     * handler message 16. An entry can sit here and in one of the main lists at once.
     */
    public static List<HttpInformationEntry> mEHttpInfoList = new ArrayList<HttpInformationEntry>();
    /**
     * This class declares the WebView, JS error, Ajax error, socket and code-timing lists but
     * never adds to them.
     */
    public static List<WebViewInfo> mWebViewInfoList = new ArrayList<WebViewInfo>();
    public static List<JsErrorData> mJsErrorList = new ArrayList<JsErrorData>();
    // h5 ajax error
    public static List<AjaxData> mAjaxErrorData = new ArrayList<AjaxData>();
    /**IM数据集合**/
    public final static List<BaseBean> mSocketList = new ArrayList<BaseBean>();
    /**代码块耗时数据集合**/
    public final static List<CodePerfBean> mCodePerfList = new ArrayList<CodePerfBean>();
    /**
     * Entries whose URL ends in an image, script, style or swf suffix, kept apart from
     * mHttpInfoList by SyncHttpList.
     */
    public static List<HttpInformationEntry> mRHttpInfoList = new ArrayList<HttpInformationEntry>();
    /**
     * Maps each WebView set up by setWebViewListener to its JSWebViewClient so quitWebView can
     * find it; the map holds its WebView keys weakly, and writes lock the map.
     */
    public static WeakHashMap<WebView, JSWebViewClient> mWebViewClientList = new WeakHashMap<>();
    //以 Request 的 hashCode 保存原始的 okhttp3 Call
    public final static Map<Integer, okhttp3.Call> callRequest = new ConcurrentHashMap<>();

    /**
     * Replaces URL.openConnection. Routing is the same whether or not the URL is collected: https
     * goes through GlobalContext.snMaaOkUrlFactory when canUseHttpsAcceleration allows, http goes
     * through the proxy at MAAGlobal.getProxy() and PROXY_PORT when canUseHttpProxy allows, and
     * anything else opens directly. Only a collected URL gets a new entry and a wrapped
     * connection.
     */
    @ReplaceCallSite
    public static URLConnection openConnection(URL url) throws IOException {

        String protocol = url.getProtocol();
        //是否可以采集URL
        boolean shouldCollectUrl = StatisticsUtils.shouldCollectUrl(url.toString());
        // Passing null as the entry lets the routing checks decide without recording a fast or
        // not-fast verdict.
        if (!shouldCollectUrl) {
            URLConnection urlConnection;
            // The protocol test comes first, so HttpOptimizer is consulted only for a URL whose
            // protocol matches the path being tried; an ftp URL skips both checks.
            if (protocol.equals("https") && canUseHttpsAcceleration(url, null)) {
                urlConnection = GlobalContext.snMaaOkUrlFactory.open(url);
            } else if (protocol.equals("http") && canUseHttpProxy(url, null)) {
                urlConnection = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(MAAGlobal.getProxy(), MAAGlobal.PROXY_PORT)));
            } else {
                urlConnection = url.openConnection();
            }
            return urlConnection;
        }
        // Each connection gets its own entry here, unlike the HttpClient path which takes it from
        // RequestTracker; the routing checks below write their verdict into it.
        HttpInformationEntry httpInfo = new HttpInformationEntry();
        URLConnection urlConnection;
        if (protocol.equals("https") && canUseHttpsAcceleration(url, httpInfo)) {
            // The factory already returns an HttpURLConnection, so it is wrapped directly instead
            // of going through wrapConnection.
            urlConnection = wrapHttpUrlConnection(GlobalContext.snMaaOkUrlFactory.open(url), httpInfo);
        } else if (protocol.equals("http") && canUseHttpProxy(url, httpInfo)) {
            urlConnection = wrapConnection(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(MAAGlobal.getProxy(), MAAGlobal.PROXY_PORT)), httpInfo);
        } else {
            urlConnection = wrapConnection(url, null, httpInfo);
        }
        return urlConnection;
    }

    /**
     * Replaces URL.openConnection(Proxy). The caller's proxy always wins here, so no acceleration
     * or MAA proxy routing is tried.
     */
    @ReplaceCallSite
    public static URLConnection openConnection(URL url, Proxy proxy)
            throws IOException {
        if (!StatisticsUtils.shouldCollectUrl(url.toString())) {
            return url.openConnection(proxy);
        }
        HttpInformationEntry httpInfo = new HttpInformationEntry();
        URLConnection urlConnection = wrapConnection(url, proxy, httpInfo);
        return urlConnection;
    }

    /**
     * Opens the connection, with the proxy when one is given, and picks the wrapper by its runtime
     * type. HTTPS is tested first because HttpsURLConnection extends HttpURLConnection; reversing
     * the tests would give HTTPS connections the plain wrapper. A connection of another kind, such
     * as for a file URL, comes back unwrapped and the entry is dropped.
     */
    private static URLConnection wrapConnection(URL url, Proxy proxy, HttpInformationEntry httpInfo) throws IOException {
        URLConnection mURLConnection;
        if (null == proxy)
            mURLConnection = url.openConnection();
        else
            mURLConnection = url.openConnection(proxy);
        if (mURLConnection instanceof HttpsURLConnection) {
            return new InstrumentedHttpsConnection((HttpsURLConnection) mURLConnection, httpInfo);
        } else if (mURLConnection instanceof HttpURLConnection) {
            return new InstrumentedHttpURLConnection((HttpURLConnection) mURLConnection, httpInfo);
        } else {
            return mURLConnection;
        }
    }

    //webview结束收集
    public static void quitWebView(WebView mWebView){
        // Only a WebView registered by setWebViewListener is handled; any other is ignored.
        JSWebViewClient onlineWebClient = mWebViewClientList.get(mWebView);
        if (onlineWebClient != null){
            //已注入JS时通知页面退出
            if (StatisticsUtils.needCollectWebview() && onlineWebClient.getJsInjected()){
                // The typeof guard keeps the page from raising a script error when it lacks a
                // quitWebView function.
                mWebView.loadUrl("javascript:if(typeof quitWebView==\"function\")quitWebView()");
            }
            // Removal happens whether or not the script ran, so the client is forgotten even when
            // WebView collection is off.
            synchronized (mWebViewClientList) {
                mWebViewClientList.remove(mWebView);
            }
        }
    }

    /**
     * 设置监听
     **/
    public static WebView setWebViewListener(WebView mWebView, String webViewName, JSWebViewClient webClient, JSWebChromeClient chromeClient) {
        // A null WebView is returned unchanged and nothing is registered. Otherwise a missing name
        // falls back to StatisticsUtils.getWebViewId and missing clients are created with
        // defaults.
        if (null == mWebView) {
            return mWebView;
        }

        if (TextUtils.isEmpty(webViewName)) {
            webViewName = StatisticsUtils.getWebViewId(mWebView);
        }
        if (null == webClient) {
            webClient = new JSWebViewClient();
        }
        if (null == chromeClient) {
            chromeClient = new JSWebChromeClient();
        }
        // initBridge must run before getBridge below, so the chrome client receives the bridge
        // built for this WebView and name.
        webClient.initBridge(mWebView, webViewName);
        mWebView.setWebViewClient(webClient);
        mWebView.setWebChromeClient(chromeClient);
        chromeClient.setBridge(webClient.getBridge());
        // Registering the same WebView again replaces its earlier client in the map.
        synchronized (mWebViewClientList) {
            mWebViewClientList.put(mWebView, webClient);

        }
        return mWebView;
    }

    /**
     * The proxy is set before loading so that the page's first request already uses it; the three
     * other load helpers follow the same order.
     */
    public static void loadUrl(WebView mWebView, String URL) {
        applyWebViewProxy(mWebView, URL);
        mWebView.loadUrl(URL);
    }


    public static void loadUrl(WebView mWebView, String URL, Map<String, String> additionalHttpHeaders) {
        applyWebViewProxy(mWebView, URL);
        mWebView.loadUrl(URL, additionalHttpHeaders);
    }


    public static void postUrl(WebView mWebView, String URL, byte[] postData) {
        applyWebViewProxy(mWebView, URL);
        mWebView.postUrl(URL, postData);
    }

    /**
     * For data loads the base URL decides the proxy, since there is no request URL.
     */
    public static void loadDataWithBaseURL(WebView mWebView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        applyWebViewProxy(mWebView, baseUrl);
        mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Both the WebView fast-channel flag and the MAA proxy flag must be on; if either is off the
     * WebView's proxy setting is left as it is.
     */
    private static void applyWebViewProxy(WebView mWebView, String UrlStr) {


        //判断是否需要使用WebView高速通道
        if (!MAAGlobal.isWebViewFaster) {
            return;
        }
        //判断是否使用MAA请求。
        if (!MAAGlobal.isMAA_START_PROXY) {
            return;
        }

        ProxySettings.setProxy(mWebView, UrlStr);
    }

/*************************************
 *HttpClient
 ********************************************/
    @ReplaceCallSite
    public static HttpResponse execute(HttpClient httpclient, HttpUriRequest request)
            throws IOException {

        //是否可以收集URL
        if (!StatisticsUtils.shouldCollectUrl(request.getURI().toString())) {
            // Even an uncollected request gets the route planner check, with no entry to record
            // into, so proxy routing does not depend on collection.
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(request);
        }
        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求URL
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeaders(request, httpInfo);
        // The tracker is cleared on both the return and the throw path, so the next request starts
        // from a fresh entry; the entry itself stays referenced by the wrapped response.
        try {
            setProxyRoutePlanner(httpclient, httpInfo, request);
            HttpResponse httpResponse = httpclient.execute(request);
            RequestTracker.clearCurrent();
            // handleResponse stamps the end time, records status and headers and wraps the body in
            // InstrumentedHttpEntity together with the entry.
            return handleResponse(httpResponse, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            // getException records the failure and hands back the same exception, so the caller
            // sees the original error unchanged.
            throw getException(e, httpInfo);
        }
    }

    @ReplaceCallSite
    public static HttpResponse execute(HttpClient httpclient, HttpHost target,
                                HttpRequest request, HttpContext context) throws IOException {
        //是否可以收集网址
        if (!StatisticsUtils.shouldCollectUrl(target.toURI())) {
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(target, request, context);
        }

        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeadersForHost(target, request, httpInfo);
        try {
            setProxyRoutePlanner(httpclient, httpInfo, request);
            HttpResponse httpResponse = httpclient.execute(target, request, context);
            RequestTracker.clearCurrent();
            return handleResponse(httpResponse, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        }
    }

    /**
     * Handler variant: the caller's handler is wrapped in InstrumentedResponseHandler with the
     * entry, and handleResponse is not called here, so any recording of the response is left to
     * that wrapper. ClientProtocolException is a subclass of IOException, and both catches do the
     * same.
     */
    @ReplaceCallSite
    public static <T> T execute(HttpClient httpclient, HttpHost target,
        HttpRequest request, ResponseHandler<? extends T> responseHandler,
        HttpContext context) throws IOException, ClientProtocolException {
        //是否可以收集网址
        if (!StatisticsUtils.shouldCollectUrl(target.toURI())) {
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(target, request,
                responseHandler, context);
        }
        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeadersForHost(target, request, httpInfo);
        try {
            setProxyRoutePlanner(httpclient, httpInfo, request);
            T t = httpclient.execute(target, request,
                new InstrumentedResponseHandler<T>(httpInfo, responseHandler), context);
            RequestTracker.clearCurrent();
            return t;
        } catch (ClientProtocolException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        }
    }

    /**
     * Same as the handler variant above, without an HttpContext.
     */
    @ReplaceCallSite
    public static <T> T execute(HttpClient httpclient, HttpHost target,
        HttpRequest request, ResponseHandler<? extends T> responseHandler)
        throws IOException, ClientProtocolException {
        //是否可以收集网址
        if (!StatisticsUtils.shouldCollectUrl(target.toURI())) {
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(target, request,
                responseHandler);
        }
        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeadersForHost(target, request, httpInfo);
        try {
            setProxyRoutePlanner(httpclient, httpInfo, request);
            T t = httpclient.execute(target, request,
                new InstrumentedResponseHandler<T>(httpInfo, responseHandler));
            RequestTracker.clearCurrent();
            return t;
        } catch (ClientProtocolException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        }
    }

    /**
     * Same flow as the HttpHost variant with a context, using the client's default context.
     */
    @ReplaceCallSite
    public static HttpResponse execute(HttpClient httpclient, HttpHost target, HttpRequest request)
            throws IOException {
        //是否可以收集网址
        if (!StatisticsUtils.shouldCollectUrl(target.toURI())) {
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(target, request);
        }

        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeadersForHost(target, request, httpInfo);
        try {
            setProxyRoutePlanner( httpclient, httpInfo,request);
            HttpResponse httpResponse = httpclient.execute(target, request);
            RequestTracker.clearCurrent();
            return handleResponse(httpResponse, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        }
    }

    /**
     * URI-based variant with a context; the URL checked and recorded comes from request.getURI()
     * and includes its path.
     */
    @ReplaceCallSite
    public static HttpResponse execute(HttpClient httpclient, HttpUriRequest request,
                                HttpContext context) throws IOException {
        //是否可以收集网址
        if (!StatisticsUtils.shouldCollectUrl(request.getURI().toString())) {
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(request, context);
        }

        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeaders(request, httpInfo);
        try {
            setProxyRoutePlanner(httpclient, httpInfo, request);
            HttpResponse httpResponse = httpclient.execute(request, context);
            RequestTracker.clearCurrent();
            return handleResponse(httpResponse, httpInfo);
        } catch (ClientProtocolException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        }
    }

    /**
     * URI-based handler variant with a context; the handler wrapper takes over recording as in the
     * HttpHost handler variants.
     */
    @ReplaceCallSite
    public static <T> T execute(HttpClient httpclient, HttpUriRequest request,
        ResponseHandler<? extends T> responseHandler, HttpContext context)
        throws IOException, ClientProtocolException {
        //是否可以收集网址
        if (!StatisticsUtils.shouldCollectUrl(request.getURI().toString())) {
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(request,
                responseHandler, context);
        }
        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeaders(request, httpInfo);
        try {
            setProxyRoutePlanner(httpclient, httpInfo, request);
            T t = httpclient.execute(request,
                new InstrumentedResponseHandler<T>(httpInfo, responseHandler), context);
            RequestTracker.clearCurrent();
            return t;
        } catch (ClientProtocolException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        }
    }

    /**
     * URI-based handler variant without a context.
     */
    @ReplaceCallSite
    public static <T> T execute(HttpClient httpclient, HttpUriRequest request,
        ResponseHandler<? extends T> responseHandler)
        throws IOException, ClientProtocolException {
        //是否可以收集网址
        if (!StatisticsUtils.shouldCollectUrl(request.getURI().toString())) {
            setProxyRoutePlanner(httpclient, null, request);
            return httpclient.execute(request,
                responseHandler);
        }
        //开始清空收集对象
        RequestTracker.clearCurrent();
        //HTTP请求
        HttpInformationEntry httpInfo = RequestTracker.current().getEntry();
        //HTTP头部注入
        injectTraceHeaders(request, httpInfo);
        try {
            setProxyRoutePlanner(httpclient, httpInfo, request);
            // The cast is unchecked; the wrapped handler produces the caller's type T.
            T t = (T)httpclient.execute(request,
                new InstrumentedResponseHandler<T>(httpInfo, responseHandler));
            RequestTracker.clearCurrent();
            return t;
        } catch (ClientProtocolException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        } catch (IOException e) {
            RequestTracker.clearCurrent();
            throw getException(e, httpInfo);
        }
    }



    /**
     * Only acts when the MAA proxy is started, the client is a DefaultHttpClient, the MAA status
     * is not CLOSE and the client's current planner is a ProxySelectorRoutePlanner. The new
     * MaaProxyRoutePlanner is built over the client's scheme registry and stored on the client
     * itself, so it stays with that client, carrying this call's entry and request, until the
     * planner is replaced again.
     */
    private static void setProxyRoutePlanner(HttpClient httpClient, HttpInformationEntry httpInfos,HttpRequest request){
        if(!MAAGlobal.isMAA_START_PROXY){
            return;
        }else{
            if(httpClient instanceof DefaultHttpClient){

                if (MAAGlobal.MAA_STATUS != MAAGlobal.maa_status.CLOSE){
                    DefaultHttpClient client = (DefaultHttpClient) httpClient;
                    if (client.getRoutePlanner() instanceof ProxySelectorRoutePlanner) {
                        MaaProxyRoutePlanner routePlanner = new MaaProxyRoutePlanner(
                                httpClient.getConnectionManager().getSchemeRegistry(),
                                        httpInfos,
                                        request);
                        client.setRoutePlanner(routePlanner);
                    }
                }
            }
        }
    }

    /**************************HttpClient私有方法******************************/
    /**
     * 在发送请求时添加请求头
     */
    private static void injectTraceHeaders(HttpUriRequest request,
                                           HttpInformationEntry store) {
        // setHeader replaces any existing header of the same name, so a request sent twice still
        // carries one trace id and one trace type. The header snapshot is taken after the trace
        // headers are added, so it includes them.
        request.setHeader(store.getHiro_trace_id_key(), store.getHiro_trace_id());
        request.setHeader(store.getHiro_trace_type_key(), store.getHiro_trace_type());
        if (request.getAllHeaders().length > 0) {
            store.setRequestHead(Arrays.asList(request.getAllHeaders()).toString());
        }
        URI uri = request.getURI();
        store.setRequestHostUrl(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
    }

    public static void getRequestInfo(URL request, HttpInformationEntry store){
        store.setRequestHostUrl(request.getProtocol() + "://" + request.getAuthority() + request.getPath());
    }

    private static void injectTraceHeadersForHost(HttpHost target, HttpRequest request,
                                                  HttpInformationEntry store) {
        request.setHeader(store.getHiro_trace_id_key(), store.getHiro_trace_id());
        request.setHeader(store.getHiro_trace_type_key(), store.getHiro_trace_type());

        Header[] allHeaders = request.getAllHeaders();
        if (null != allHeaders && allHeaders.length > 0) {
            store.setRequestHead(Arrays.asList(allHeaders).toString());
        }

        if (null != target && null != request) {
            String hostURL = target.toURI();
            String urlStr = request.getRequestLine().getUri();
            try {
                URL url = new URL(hostURL);
                URI uri = new URI(urlStr);
                store.setRequestHostUrl(url.getProtocol() + "://" + url.getAuthority() + uri.getPath());
            }
            catch (MalformedURLException e){
                store.setRequestHostUrl(hostURL);
            } catch (URISyntaxException e) {
                store.setRequestHostUrl(hostURL);
            }
        }
    }

    protected static HttpResponse handleResponse(HttpResponse httpResponse, HttpInformationEntry httpInformation) {
        // End time is taken before anything else, so the time spent buffering a 5xx body below is
        // not counted as request time.
        httpInformation.setEndTime(Long.valueOf(System.currentTimeMillis()));
        if (null != httpResponse) {
            String responseCode = Integer.toString(httpResponse.getStatusLine().getStatusCode());
            httpInformation.setStatusCode(responseCode);
            // First-package end is stamped separately, a moment after the end time.
            httpInformation.setFirstPkgEnd(System.currentTimeMillis());
            // For 5xx responses the body is read fully and stored as the exception info. Because
            // the original stream is used up, the caller is given a buffered copy of the same
            // bytes and headers.
            if (httpResponse.getEntity() == null) {
                // A response without a body, such as a bare 503, has nothing to read or wrap.
            } else if (httpResponse.getStatusLine().getStatusCode() >= 500) {
                HttpEntity entity = httpResponse.getEntity();
                try {
                    BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
                    String content = EntityUtils.toString(bufferedEntity);
                    httpInformation.setExceptionInfo(content);
                    httpResponse.setEntity(new InstrumentedHttpEntity(bufferedEntity, httpInformation));
                } catch (ParseException e) {
                    // If parsing or reading fails no exception info is stored, and the current
                    // entity is wrapped as it is.
                    httpResponse.setEntity(new InstrumentedHttpEntity(httpResponse.getEntity(), httpInformation));
                } catch (IOException e) {
                    httpResponse.setEntity(new InstrumentedHttpEntity(httpResponse.getEntity(), httpInformation));
                }
            } else {
                // Non-5xx bodies are wrapped without reading, so the caller still streams them
                // itself.
                httpResponse.setEntity(new InstrumentedHttpEntity(httpResponse.getEntity(), httpInformation));
            }

            // Only header values are kept, joined with ";", and any "|" becomes a space. For
            // values "text/html" and "12" the result is "text/html;12" after the trailing
            // separator is cut off; with no headers it stays empty.
            StringBuffer sb = new StringBuffer("");
            for(int i = 0; i<httpResponse.getAllHeaders().length; i++ ){
                sb.append(httpResponse.getAllHeaders()[i].getValue() + ";");
            }
            String head = sb.toString();
            if(head != null){
                if(head.contains("|")){
                    head = head.replace("|"," ");
                }
                if(head.length() > 0) {
                    head = head.substring(0, head.length() - 1);
                }
            }
            StatLogger.logDebug("response.getAllHeaders()=" + head);
            httpInformation.setResponseHead(head);

            // Only the first Content-Length value is recorded, as a string.
            if(httpResponse.getHeaders("Content-Length").length != 0){
                httpInformation.setResponseLength(httpResponse.getHeaders("Content-Length")[0].getValue());
            }

        }
        // The entry goes to SyncHttpList here only when needNetCheck returns false; with a null
        // response it is passed on with only the end time and what was gathered before the call.
        if (!StatisticsUtils.needNetCheck(httpInformation)) {
            SyncHttpList(httpInformation);
        }
        return httpResponse;
    }

    /**
     * OkUrlFactory.open 的替换
     */
    @ReplaceCallSite
    public static HttpURLConnection open(OkUrlFactory okUrlFactory, URL httpUrl
    ) throws IOException {
        // Replaces OkUrlFactory.open. A null factory, client or URL gives null instead of an
        // exception. When the client already has a proxy or proxy selector, that setup is
        // respected and the connection is only wrapped; otherwise the same routing as
        // openConnection(URL) is tried.
        if (null == okUrlFactory || null == okUrlFactory.client() || null == httpUrl) {
            return null;
        }

        Proxy proxy = okUrlFactory.client().getProxy();
        ProxySelector proxySelector = okUrlFactory.client().getProxySelector();
        String protocol = httpUrl.getProtocol();

        if (null != proxy || null != proxySelector) {
            if (!StatisticsUtils.shouldCollectUrl(httpUrl.toString())) {
                HttpURLConnection urlConn = okUrlFactory.open(httpUrl);
                return urlConn;
            }

            HttpInformationEntry httpInfo = new HttpInformationEntry();
            getRequestInfo(httpUrl, httpInfo);
            HttpURLConnection urlConn = wrapHttpUrlConnection(okUrlFactory.open(httpUrl), httpInfo);
            return urlConn;
        } else {
            //是否可以收集URL
            boolean shouldCollectUrl = StatisticsUtils.shouldCollectUrl(httpUrl.toString());
            if (!shouldCollectUrl) {
                HttpURLConnection urlConn;
                if (protocol.equals("https") && canUseHttpsAcceleration(httpUrl, null)) {
                    urlConn = GlobalContext.snMaaOkUrlFactory.open(httpUrl);
                } else if (protocol.equals("http") && canUseHttpProxy(httpUrl, null)) {
                    // The factory is cloned before setFactoryProxy and the variable reassigned, so
                    // the connection is opened from the clone that setFactoryProxy configured. If
                    // MAAGlobal.getProxy() is empty, the clone opens without a proxy.
                    setFactoryProxy(okUrlFactory = okUrlFactory.clone());
                    urlConn = okUrlFactory.open(httpUrl);
                } else {
                    urlConn = okUrlFactory.open(httpUrl);
                }
                return urlConn;
            }
            HttpInformationEntry httpInfo = new HttpInformationEntry();

            getRequestInfo(httpUrl, httpInfo);
            HttpURLConnection urlConn;
            // On the HTTPS fast path the caller's factory is not used at all; the global factory
            // opens the connection.
            if (protocol.equals("https") && canUseHttpsAcceleration(httpUrl, httpInfo)) {
                urlConn = GlobalContext.snMaaOkUrlFactory.open(httpUrl);
                urlConn = wrapHttpUrlConnection(urlConn, httpInfo);
            } else {
                if (protocol.equals("http") && canUseHttpProxy(httpUrl, httpInfo)) {
                    // Same clone-then-proxy step as in the uncollected branch, after which the
                    // connection is wrapped either way.
                    setFactoryProxy(okUrlFactory = okUrlFactory.clone());
                }
                urlConn = wrapHttpUrlConnection(okUrlFactory.open(httpUrl), httpInfo);
            }
            return urlConn;
        }
    }

    /**
     * HTTPS is tested first since HttpsURLConnection is a subclass; any other HttpURLConnection
     * gets the plain wrapper.
     */
    private static HttpURLConnection wrapHttpUrlConnection(HttpURLConnection httpUrlConnection, HttpInformationEntry httpInformation) {
        if (httpUrlConnection instanceof HttpsURLConnection) {
            return new InstrumentedHttpsConnection((HttpsURLConnection) httpUrlConnection, httpInformation);
        }
        return new InstrumentedHttpURLConnection(httpUrlConnection, httpInformation);
    }



    /**
     * OkUrlFactory 使用代理
     *
     * @param factory
     */
    private static Proxy setFactoryProxy(OkUrlFactory factory) {
        // An empty proxy host leaves the client untouched and returns null; otherwise the HTTP
        // proxy at that host and MAAGlobal.PROXY_PORT is set on the factory's client and returned.
        String proxy = MAAGlobal.getProxy();
        if (TextUtils.isEmpty(proxy)) {
            return null;
        } else {
            Proxy urlProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, MAAGlobal.PROXY_PORT));
            factory.client().setProxy(urlProxy);
            return urlProxy;
        }
    }

    /**
     * 组装错误信息的异常
     *
     * @param e
     * @param store
     * @return
     */
    public static IOException getException(IOException e, HttpInformationEntry store) {
        // Stamps the end time and lets StatisticsUtils.fillExceptionInfo record the failure; the
        // same exception object is returned, so callers rethrow it with its original type, such as
        // ClientProtocolException.
        store.setEndTime(Long.valueOf(System.currentTimeMillis()));
        StatisticsUtils.fillExceptionInfo(store, e);
        if (!StatisticsUtils.needNetCheck(store)) {
            SyncHttpList(store);
        }
        return e;
    }


    /*************************************
     *HTTP框架内部其他调用
     ********************************************/
    public static synchronized void SyncHttpList(HttpInformationEntry entry) {
        // Synchronized on the class, so entries are filed one at a time. A collect type of 0 drops
        // every entry; 1 collects every URL that passes shouldCollectWebUrl; any other value also
        // requires a whitelist match.
        if (0 == StatisticsService.getInstance().getSetting().getHttpCollectType()) {
            return;
        }

        StatLogger.logDebug("isHttpErrorSamp == " + StatisticsService.getInstance().getSetting().isHttpErrorSamp());
        StatLogger.logDebug("isCollectionAllError == " + StatisticsService.getInstance().getSetting().isCollectionAllError());

        //只要用于单独判断是否采集错误， 不管用于白名单采样率是否命中
        String responseCode = entry.getStatusCode();
        // Error sampling runs before the URL checks, so an entry with no host URL or outside the
        // whitelist can still reach the error list.
        if (StatisticsService.getInstance().getSetting().isHttpErrorSamp()) {
            // With an empty exception code, the entry is an error when its status is empty or at
            // least 400, so "404" counts and "302" does not. Any other exception code, including
            // null, files the entry as an error.
            if ("".equals(entry.getExceptionCode())) {
                if ("".equals(responseCode) || TextUtils.isEmpty(responseCode) || Integer.valueOf(responseCode) >= 400) {
                    addToErrorList(entry);
                }
            } else {
                addToErrorList(entry);
            }
        }

        if (TextUtils.isEmpty(entry.getRequestHostUrl())) {
            return;
        }
        if (!StatisticsUtils.shouldCollectWebUrl(entry.getRequestHostUrl())) {
            return;
        }
        if ((!(1 == StatisticsService.getInstance().getSetting().getHttpCollectType())) && (!isUrlInWhiteList(entry.getRequestHostUrl()))) {
            return;
        }

        // Sizes are read before the add and bumped by one for the list that receives the entry,
        // giving the count used for the threshold below.
        int httpinfoSize = mHttpInfoList.size();
        int rHttpinfoSize = mRHttpInfoList.size();
        // The suffix test runs on the recorded URL, which has no query, so "/img/a.png" goes to
        // the resource list. It is a plain string suffix: a path such as "/x/abcjs" also matches.
        if (entry.getRequestHostUrl().endsWith("jpg")
                || entry.getRequestHostUrl().endsWith("gif")
                || entry.getRequestHostUrl().endsWith("png")
                || entry.getRequestHostUrl().endsWith("bmp")
                || entry.getRequestHostUrl().endsWith("swf")
                || entry.getRequestHostUrl().endsWith("js")
                || entry.getRequestHostUrl().endsWith("css")
                || entry.getRequestHostUrl().endsWith("webp")) {
            synchronized (mRHttpInfoList) {
                mRHttpInfoList.add(entry);
                rHttpinfoSize++;
            }
        } else {
            synchronized (mHttpInfoList) {
                mHttpInfoList.add(entry);
                httpinfoSize++;
            }

        }

        // Once the two lists together pass 100, that is on the 101st entry, handler message 1 is
        // sent, and every later entry sends it again while the total stays above 100.
        if (rHttpinfoSize + httpinfoSize > 100) {
            StatisticsService.getInstance().getHandler().sendEmptyMessage(1);
        }
    }

    private static boolean isUrlInWhiteList(String url) {
        //白名单过滤先将URL的?以及后面的东西去掉
        String requestHostUrl = StatisticsUtils.stripQuery(url);
        Map<String, Integer> urlWiterList = StatisticsService.getInstance().getSetting().getUrlWhiteList();
        if (null != urlWiterList && !urlWiterList.isEmpty()) {
            Set<String> iterable_element = new HashSet<String>(urlWiterList.keySet());
            for (String regEx : iterable_element) {
                try {
                    java.util.regex.Pattern p = Pattern.compile(regEx);
                    java.util.regex.Matcher m = p.matcher(requestHostUrl);
                    if (m.matches()) {
                        return true;
                    }
                } catch (Exception excMl) {
                    StatLogger.logError("urlWiterList.Pattern url:" + requestHostUrl + " regEx:" + regEx + " excMessage:" + excMl.getMessage());
                    continue;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * mEHttpexeInfoList 异常列表缓存
     *
     * @param httpInformationEntry
     */
    private static void addToErrorList(HttpInformationEntry httpInformationEntry) {
        // The size is read before taking the lock and counted up by one; when the result passes
        // 50, that is on the 51st entry or any later one, handler message 16 is sent.
        int ehttpSize = mEHttpInfoList.size();
        synchronized (mEHttpInfoList) {
            mEHttpInfoList.add(httpInformationEntry);
            ehttpSize++;
            StatLogger.logDebug("mEHttpexeInfoList = " + mEHttpInfoList.size());
        }
        if (ehttpSize > 50) {
            StatisticsService.getInstance().getHandler().sendEmptyMessage(16);
        }

    }


    /**
     * HTTPS 加速策略
     *
     * @param url
     * @param httpInformationEntry
     * @return
     */
    private static boolean canUseHttpsAcceleration(URL url, HttpInformationEntry httpInformationEntry) {
        // Returns true only when HTTPS acceleration is started, its status is not CLOSE, either
        // HTTPS filtering is off or the full URL or host is in whiteListHttps, and
        // HttpOptimizer.isFastestDNSOpenHttps then agrees. A given entry records WHITE_FAST or
        // WHITE_NFAST only when the whitelist test passed; a URL outside the whitelist returns
        // false with the entry unchanged.
        if (null == url || !MAAGlobal.isMAA_START_HTTPS) {
            return false;
        }
        String Host = url.getHost().toString();
        boolean resultIsFast = false;
        if (MAAGlobal.MAA_STATUS_HTTPS == MAAGlobal.maa_status.CLOSE) {
            return false;
        }
//      验证URL是否在白名单所有内进行更快的HTTP启动通道
        if (MAAGlobal.whiteListHttps.contains(url.toString()) ||
                !MAAGlobal.isMAAFilterHttps ||
                MAAGlobal.whiteListHttps.contains(Host)) {
            resultIsFast = HttpOptimizer.isFastestDNSOpenHttps(url);
            if (null != httpInformationEntry) {
                if (resultIsFast) {
                    httpInformationEntry.setMaaFast(MAAGlobal.WHITE_FAST);
                } else {
                    httpInformationEntry.setMaaFast(MAAGlobal.WHITE_NFAST);
                }
            }
            return resultIsFast;
        }
        return false;

    }

    /**
     * http proxy 策略
     *
     * @param url
     * @param httpInformationEntry
     * @return
     */
    private static boolean canUseHttpProxy(URL url, HttpInformationEntry httpInformationEntry) {
        // Plain-HTTP counterpart of canUseHttpsAcceleration, using the proxy flag, MAA_STATUS,
        // whiteList, isMAAFilter and HttpOptimizer.isFastestDNSOpen.
        if (null == url || !MAAGlobal.isMAA_START_PROXY) {
            return false;
        }
        String Host = url.getHost().toString();
        boolean resultIsFast = false;
        if (MAAGlobal.MAA_STATUS == MAAGlobal.maa_status.CLOSE) {
            return false;
        }
        if (MAAGlobal.whiteList.contains(url.toString()) ||
                !MAAGlobal.isMAAFilter ||
                MAAGlobal.whiteList.contains(Host)) {
            resultIsFast = HttpOptimizer.isFastestDNSOpen(url);
            if (null != httpInformationEntry) {
                if (resultIsFast) {
                    httpInformationEntry.setMaaFast(MAAGlobal.WHITE_FAST);
                } else {
                    httpInformationEntry.setMaaFast(MAAGlobal.WHITE_NFAST);
                }
            }
            return resultIsFast;
        }
        return false;
    }

    /**
     * func: okHttp2
     * desc: 针对okHttp2的newCall方法进行注入
     */
    @ReplaceCallSite
    public static com.squareup.okhttp.Call newCall(OkHttpClient client, Request request) {
        // Replaces okhttp2 newCall. Uncollected URLs get the client's own call. Otherwise
        // Internal.instance is wrapped in SNInternal once, with the instanceof check preventing a
        // wrapper around a wrapper, and an SNCall over the client and request is returned.
        if (!StatisticsUtils.shouldCollectUrl(request.urlString())) {
            return client.newCall(request);
        }

        if (!(Internal.instance instanceof SNInternal)) {
            Internal.instance = new SNInternal(Internal.instance);
        }
        return new SNCall(client, request, null);
    }

    /**
     * func: okHttp3
     * desc: 注入 okHttpClient3.x
     */
    public static okhttp3.OkHttpClient initOKHttpClient3() {
        // Builds from newBuilder3, so the client carries the tracking interceptor and DNS only
        // when HTTP data is being collected.
        okhttp3.OkHttpClient.Builder builder = newBuilder3();
        return builder.build();
    }

    @Deprecated
    public static okhttp3.OkHttpClient buildOKHttpClient3(okhttp3.OkHttpClient.Builder builder) {
        if (!StatisticsUtils.needGetHttpData()) {
            StatLogger.logDebug("[abc,okhttp3], not need collect");
            return builder.build();
        }
        // Internal.instance is wrapped in Okhttp3TrackingInternal at most once, whichever of the
        // okhttp3 entry points runs first.
        if (!(okhttp3.internal.Internal.instance instanceof Okhttp3TrackingInternal)) {
            okhttp3.internal.Internal.instance = new Okhttp3TrackingInternal(okhttp3.internal.Internal.instance);
        }

        // The aim is that the first SNInterceptor found ends up as the last application
        // interceptor: [A, SN, B] becomes [A, B, SN] with a new SN, while [A, SN] is built as it
        // is, in which case SNDns is not added.
        boolean needAdd = true;
        List<okhttp3.Interceptor> interceptors = builder.interceptors();
        for (int index = 0; index < interceptors.size(); index++) {
            okhttp3.Interceptor interceptor = interceptors.get(index);
            if (!(interceptor instanceof SNInterceptor)) {
                continue;
            }

            if (index == interceptors.size() - 1) {
                needAdd = false;
            } else {
                builder.interceptors().remove(interceptor);
            }

            // The loop stops right after a removal, so the shifted indexes are never used.
            break;
        }

        if (needAdd) {
            StatLogger.logDebug("abc, okhttp3 needAdd interceptor");
            SNInterceptor snInterceptor = new SNInterceptor();
            okhttp3.OkHttpClient okHttpClient = builder.addInterceptor(snInterceptor).dns(new SNDns()).build();
            // The interceptor is given the very client it belongs to, which exists only after
            // build.
            snInterceptor.setHttpClient(okHttpClient);
            return okHttpClient;
        }

        return builder.build();
    }

    /**
     * Interceptors the caller adds to the returned builder come after SNInterceptor, since it is
     * added first.
     */
    public static okhttp3.OkHttpClient.Builder newBuilder3() {
        if (!StatisticsUtils.needGetHttpData()) {
            StatLogger.logDebug("[abc,okhttp3], not need collect");
            return new okhttp3.OkHttpClient.Builder();
        }

        if (!(okhttp3.internal.Internal.instance instanceof Okhttp3TrackingInternal)) {
            okhttp3.internal.Internal.instance = new Okhttp3TrackingInternal(okhttp3.internal.Internal.instance);
        }

        return new okhttp3.OkHttpClient.Builder()
                .addInterceptor(new SNInterceptor())
                .dns(new SNDns());
    }

    @ReplaceCallSite(methodName = "newCall")
    public static okhttp3.Call newCall3(okhttp3.OkHttpClient client, okhttp3.Request request) {
        // Replaces okhttp3 newCall. Every SNInterceptor on the client is given that client before
        // the call is made. The real call is stored in callRequest under request.hashCode(), and
        // the caller gets an Okhttp3TrackingCall around it. A second call for the same request key
        // replaces the stored one, and nothing here removes entries.
        if (!StatisticsUtils.shouldCollectUrl(request.url().toString())) {
            return client.newCall(request);
        }

        if (!(okhttp3.internal.Internal.instance instanceof Okhttp3TrackingInternal)) {
            okhttp3.internal.Internal.instance = new Okhttp3TrackingInternal(okhttp3.internal.Internal.instance);
        }

        List<okhttp3.Interceptor> interceptors = client.interceptors();
        for (int index = 0; index < interceptors.size(); index++) {
            okhttp3.Interceptor interceptor = interceptors.get(index);
            if (interceptor instanceof SNInterceptor) {
                ((SNInterceptor) interceptor).setHttpClient(client);
            }
        }

        okhttp3.Call call = client.newCall(request);
        Okhttp3TrackingCall trackingCall = new Okhttp3TrackingCall(call);
        callRequest.put(request.hashCode(), call);
        return trackingCall;
    }


    @Deprecated
    public static Call newCall3Fake(okhttp3.OkHttpClient okHttpClient, okhttp3.Request request) {
        if (!StatisticsUtils.shouldCollectUrl(request.url().toString())) {
            return okHttpClient.newCall(request);
        }
        if (!(okhttp3.internal.Internal.instance instanceof Okhttp3TrackingInternal)) {
            okhttp3.internal.Internal.instance = new Okhttp3TrackingInternal(okhttp3.internal.Internal.instance);
        }
        okhttp3.OkHttpClient.Builder builder = okHttpClient.newBuilder();
        List<okhttp3.Interceptor> interceptors = okHttpClient.interceptors();

        boolean needAdd = true;
        for (int index = 0; index < interceptors.size(); index++) {
            okhttp3.Interceptor interceptor = interceptors.get(index);
            if (!(interceptor instanceof SNInterceptor)) {
                continue;
            }

            if (index == interceptors.size() - 1) {
                needAdd = false;
            } else {
                builder.interceptors().remove(interceptor);
            }
            break;
        }

        okhttp3.OkHttpClient client;
        if (needAdd) {
            SNInterceptor snInterceptor = new SNInterceptor();
            client = builder.addInterceptor(snInterceptor).dns(new SNDns()).build();
            snInterceptor.setHttpClient(client);
        }
        else {
            client = builder.build();
        }
        okhttp3.Call call = client.newCall(request);
        Call trackingCall = new Okhttp3TrackingCall(call);
        callRequest.put(request.hashCode(), call);
        return trackingCall;
    }

}
