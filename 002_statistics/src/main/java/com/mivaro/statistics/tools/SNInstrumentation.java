/*
 * Gives drop-in replacements for URL.openConnection, WebView.loadUrl and the HttpClient.execute
 * overloads that capture each request in a StatisticsRecord while StatisticsManager.enabled is
 * set. URL connections go to wrapper classes. WebView and HttpClient calls are recorded here: the
 * URL (scheme, authority and path, no query) before the real call, then the end time with status,
 * first header and Content-Length from a response, or an error code from an IOException.
 * SyncHttpList files finished records into the resource list or the other list, and only while
 * report mode is 1. When disabled, each method makes just the plain call.
 */
package com.mivaro.statistics.tools;

import android.webkit.WebView;

import com.mivaro.statistics.model.StatisticsRecord;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class SNInstrumentation {
    /** mHttpInfoList 存放所有非*.jpg*.gif*.png*.bmp*.swf*.js*.css*.webp的请求记录 */
    public static List<StatisticsRecord> mHttpInfoList = new ArrayList<StatisticsRecord>();
    /** mRHttpInfoList 存放所有*.jpg*.gif*.png*.bmp*.swf*.js*.css*.webp的请求记录 */
    public static List<StatisticsRecord> mRHttpInfoList = new ArrayList<StatisticsRecord>();

    public SNInstrumentation() {
        super();
    }

    /**
     * 网络请求监控—— URLConnection的代理方法
     * 
     * @param URL
     * @return 包装后的连接
     * @throws IOException
     */
    public static URLConnection openConnection(URL url) throws IOException {
        // The connection object is created before the enabled check, so a disabled run returns it
        // exactly as URL would.
        URLConnection urlConnection = url.openConnection();
        // The flag is read on every call, so changing it affects only connections opened
        // afterwards.
        if (!StatisticsManager.enabled) {
            return urlConnection;
        }
        // HTTPS is tested first because HttpsURLConnection extends HttpURLConnection; swapping the
        // branches would give HTTPS connections the plain HTTP wrapper.
        if (urlConnection instanceof HttpsURLConnection) {
            return new StatisticsHttpsConnection((HttpsURLConnection) urlConnection);
        } else if (urlConnection instanceof HttpURLConnection) {
            return new StatisticsHttpConnection((HttpURLConnection) urlConnection);
        }
        // Non-HTTP schemes such as file or jar come back unwrapped and untracked.
        return urlConnection;
    }

    /**
     * 网络请求监控—— 带代理的URLConnection的代理方法
     * 
     * @param URL
     * @param Proxy
     * @return 包装后的连接
     * @throws IOException
     */
    public static URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // Same steps as the proxy-free overload, with the proxy passed to URL.openConnection.
        URLConnection urlConnection = url.openConnection(proxy);
        if (!StatisticsManager.enabled) {
            return urlConnection;
        }
        if (urlConnection instanceof HttpsURLConnection) {
            return new StatisticsHttpsConnection((HttpsURLConnection) urlConnection);
        } else if (urlConnection instanceof HttpURLConnection) {
            return new StatisticsHttpConnection((HttpURLConnection) urlConnection);
        }
        return urlConnection;
    }

    /**
     * WebView网络请求监控—— loadUrl的代理方法
     * 
     * @param WebView
     * @param String
     * @return void
     */
    public static void loadUrl(WebView webView, String url) {
        if (!StatisticsManager.enabled) {
            webView.loadUrl(url);
            return;
        }
        StatisticsRecord mStatisticsRecord;
        // Each call needs a fresh record, because SyncHttpList keeps the object itself in a shared
        // list.
        mStatisticsRecord = new StatisticsRecord();
        getRequestInfo(url, mStatisticsRecord);
        // WebView.loadUrl only starts an asynchronous load, so the end time set next marks when
        // this call returned, not when the page finished.
        webView.loadUrl(url);
        mStatisticsRecord.setEndTime(System.currentTimeMillis());
        // Filing happens right after loadUrl returns, so in report mode 1 every WebView load adds
        // one record with no status or error code set here, even if the page later fails.
        SyncHttpList(mStatisticsRecord);
    }

    /**
     * WebView网络请求监控—— loadUrl的代理方法
     * 
     * @param WebView
     * @param String, Map<String, String>
     * @return void
     */
    public static void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        if (!StatisticsManager.enabled) {
            webView.loadUrl(url, additionalHttpHeaders);
            return;
        }
        StatisticsRecord mStatisticsRecord;
        mStatisticsRecord = new StatisticsRecord();
        getRequestInfo(url, mStatisticsRecord);
        // The extra headers are passed straight through and are not part of the record.
        webView.loadUrl(url, additionalHttpHeaders);
        mStatisticsRecord.setEndTime(System.currentTimeMillis());
        SyncHttpList(mStatisticsRecord);
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpUriRequest
     * @return HttpResponse
     */
    @SneakyThrows
    public static org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient httpClient, org.apache.http.client.methods.HttpUriRequest httpUriRequest) {
        // Like every overload here, the disabled branch forwards the exact arguments and records
        // nothing.
        if (!StatisticsManager.enabled) {
            // Whatever execute throws is rethrown; @SneakyThrows lets checked exceptions leave
            // without a throws clause.
            return httpClient.execute(httpUriRequest);
        }
        org.apache.http.HttpResponse httpResponse;
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        // The target is recorded before execute, so a failed call still has its URL and is not
        // dropped by SyncHttpList.
        recordRequest(httpUriRequest, mStatisticsRecord);
        // Only IOException is caught, so a RuntimeException from the client escapes with no record
        // filed.
        try {
            httpResponse = httpClient.execute(httpUriRequest);
        } catch (IOException e) {
            // getException files the record with an error code and returns the same exception, so
            // the caller sees the original failure.
            throw getException(e, mStatisticsRecord);
        }
        // On success the response is recorded and returned unchanged; its body is not read.
        return recordResponse(httpResponse, mStatisticsRecord);
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpUriRequest
     * @return T
     */
    @SneakyThrows
    public static <T> T execute(org.apache.http.client.HttpClient httpClient, org.apache.http.client.methods.HttpUriRequest httpUriRequest,
            org.apache.http.client.ResponseHandler<? extends T> responseHandler) {
        if (!StatisticsManager.enabled) {
            return httpClient.execute(httpUriRequest, responseHandler);
        }
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        recordRequest(httpUriRequest, mStatisticsRecord);
        try {
            // In the handler overloads only failures are filed: on success the handler's result is
            // returned and the record never reaches SyncHttpList.
            return httpClient.execute(httpUriRequest, responseHandler);
        } catch (ClientProtocolException e) {
            throw getException(e, mStatisticsRecord);
        } catch (IOException e) {
            throw getException(e, mStatisticsRecord);
        }
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpUriRequest
     * @param responseHandler
     * @param HttpContext
     * @return T
     */
    @SneakyThrows
    public static <T> T execute(org.apache.http.client.HttpClient httpClient, org.apache.http.client.methods.HttpUriRequest httpUriRequest,
            org.apache.http.client.ResponseHandler<? extends T> responseHandler, org.apache.http.protocol.HttpContext httpContext) {
        if (!StatisticsManager.enabled) {
            return httpClient.execute(httpUriRequest, responseHandler, httpContext);
        }
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        recordRequest(httpUriRequest, mStatisticsRecord);
        try {
            // Same as the two-argument handler overload, with the context passed through.
            return httpClient.execute(httpUriRequest, responseHandler, httpContext);
        } catch (ClientProtocolException e) {
            throw getException(e, mStatisticsRecord);
        } catch (IOException e) {
            throw getException(e, mStatisticsRecord);
        }
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpUriRequest
     * @return HttpResponse
     */
    @SneakyThrows
    public static org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient httpClient, org.apache.http.client.methods.HttpUriRequest httpUriRequest,
            org.apache.http.protocol.HttpContext httpContext) {
        if (!StatisticsManager.enabled) {
            return httpClient.execute(httpUriRequest, httpContext);
        }
        org.apache.http.HttpResponse httpResponse;
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        recordRequest(httpUriRequest, mStatisticsRecord);
        try {
            // Same flow as the two-argument response overload, with the context passed through.
            httpResponse = httpClient.execute(httpUriRequest, httpContext);
        } catch (ClientProtocolException e) {
            throw getException(e, mStatisticsRecord);
        } catch (IOException e) {
            throw getException(e, mStatisticsRecord);
        }
        return recordResponse(httpResponse, mStatisticsRecord);
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpHost, HttpRequest
     * @return HttpResponse
     */
    @SneakyThrows
    public static org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient httpClient, org.apache.http.HttpHost httpHost, org.apache.http.HttpRequest httpRequest) {
        if (!StatisticsManager.enabled) {
            return httpClient.execute(httpHost, httpRequest);
        }
        org.apache.http.HttpResponse httpResponse;
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        // HttpHost variants take the URL from the host alone, so the path in httpRequest is not
        // part of the record.
        recordHost(httpHost, mStatisticsRecord);
        try {
            httpResponse = httpClient.execute(httpHost, httpRequest);
        } catch (IOException e) {
            throw getException(e, mStatisticsRecord);
        }
        return recordResponse(httpResponse, mStatisticsRecord);
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpHost, HttpRequest
     * @param responseHandler
     * @return T
     */
    @SneakyThrows
    public static <T> T execute(org.apache.http.client.HttpClient httpClient, org.apache.http.HttpHost httpHost, org.apache.http.HttpRequest httpRequest,
            org.apache.http.client.ResponseHandler<? extends T> responseHandler) {
        if (!StatisticsManager.enabled) {
            return httpClient.execute(httpHost, httpRequest, responseHandler);
        }
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        recordHost(httpHost, mStatisticsRecord);
        try {
            // As with the HttpUriRequest handler overloads, a successful call leaves no record.
            return httpClient.execute(httpHost, httpRequest, responseHandler);
        } catch (ClientProtocolException e) {
            throw getException(e, mStatisticsRecord);
        } catch (IOException e) {
            throw getException(e, mStatisticsRecord);
        }
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpHost, HttpRequest
     * @param responseHandler
     * @param context
     * @return T
     */
    @SneakyThrows
    public static <T> T execute(org.apache.http.client.HttpClient httpClient, org.apache.http.HttpHost httpHost, org.apache.http.HttpRequest httpRequest,
            org.apache.http.client.ResponseHandler<? extends T> responseHandler, org.apache.http.protocol.HttpContext httpcontext) {
        if (!StatisticsManager.enabled) {
            return httpClient.execute(httpHost, httpRequest, responseHandler, httpcontext);
        }
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        recordHost(httpHost, mStatisticsRecord);
        try {
            return httpClient.execute(httpHost, httpRequest, responseHandler, httpcontext);
        } catch (ClientProtocolException e) {
            throw getException(e, mStatisticsRecord);
        } catch (IOException e) {
            throw getException(e, mStatisticsRecord);
        }
    }

    /**
     * 网络请求监控—— HttpClient执行方法代理
     * 
     * @param HttpClient
     * @param HttpHost, HttpRequest
     * @param HttpContext
     * @return HttpResponse
     */
    @SneakyThrows
    public static org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient httpClient, org.apache.http.HttpHost httpHost, org.apache.http.HttpRequest httpRequest,
            org.apache.http.protocol.HttpContext httpContext) {
        if (!StatisticsManager.enabled) {
            return httpClient.execute(httpHost, httpRequest, httpContext);
        }
        org.apache.http.HttpResponse httpResponse;
        StatisticsRecord mStatisticsRecord = new StatisticsRecord();
        recordHost(httpHost, mStatisticsRecord);
        try {
            httpResponse = httpClient.execute(httpHost, httpRequest, httpContext);
        } catch (IOException e) {
            throw getException(e, mStatisticsRecord);
        }
        return recordResponse(httpResponse, mStatisticsRecord);
    }

    /**
     * 网络请求监控—— 记录网络请求信息
     * 
     * @param HttpUriRequest
     * @param StatisticsRecord
     * @return void
     */
    private static void recordRequest(org.apache.http.client.methods.HttpUriRequest httpUriRequest,
            StatisticsRecord mStatisticsRecord) {
        URI uri = httpUriRequest.getURI();
        String sys = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        mStatisticsRecord.setUrl(sys);
    }

    /**
     * 网络请求监控—— 记录URL请求信息
     * 
     * @param URL
     * @param StatisticsRecord
     * @return void
     */
    public static void getRequestInfo(URL url, StatisticsRecord mStatisticsRecord) {
        // Same shape as recordRequest, taken from a java.net.URL, so its query is dropped too.
        String sys = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
        mStatisticsRecord.setUrl(sys);
    }

    /**
     * WebView网络请求监控—— 记录网络请求信息，无法解析时记录原字符串
     * 
     * @param String
     * @param StatisticsRecord
     * @return void
     */
    public static void getRequestInfo(String urlString, StatisticsRecord mStatisticsRecord) {
        try {
            URL url = new URL(urlString);
            String sys = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
            mStatisticsRecord.setUrl(sys);
        } catch (MalformedURLException e1) {
            mStatisticsRecord.setUrl(urlString);
        }
    }

    /**
     * 网络请求监控—— HttpHost记录网络请求信息
     * 
     * @param HttpHost
     * @param StatisticsRecord
     * @return void
     */
    private static void recordHost(org.apache.http.HttpHost httpHost, StatisticsRecord mStatisticsRecord) {
        String urlString = httpHost.toURI();
        try {
            URL url = new URL(urlString);
            String sys = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
            mStatisticsRecord.setUrl(sys);
        } catch (MalformedURLException e1) {
            // If the host string fails to parse, it is stored as is.
            mStatisticsRecord.setUrl(urlString);
        }
    }

    /**
     * 网络请求结果监控
     * 
     * @param HttpResponse
     * @param StatisticsRecord
     * @return HttpResponse
     */
    private static HttpResponse recordResponse(org.apache.http.HttpResponse httpResponse, StatisticsRecord mStatisticsRecord) {
        // End time is set when the response is returned to this method, before its body is
        // consumed.
        mStatisticsRecord.setEndTime(Long.valueOf(System.currentTimeMillis()));
        int status = httpResponse.getStatusLine().getStatusCode();
        // Status is stored as text, e.g. 404 becomes "404".
        mStatisticsRecord.setStatusCode(status + "");
        // Any status other than exactly 200, including other 2xx codes and redirects, stores the
        // value of the first response header, if it has one.
        if (status != 200 && httpResponse.getAllHeaders().length != 0) {
            mStatisticsRecord.setHeaderValue(httpResponse.getAllHeaders()[0].getValue());
        }
        // Only the first Content-Length header is kept; a response without one, such as a chunked
        // reply, leaves the record's length untouched.
        if (httpResponse.getHeaders("Content-Length").length != 0) {
            // The header text is stored unparsed.
            mStatisticsRecord.setContentLength(httpResponse.getHeaders("Content-Length")[0].getValue());
        }

        SyncHttpList(mStatisticsRecord);
        return httpResponse;
    }

    /**
     * 网络请求结果异常记录
     * 
     * @param IOException
     * @param StatisticsRecord
     * @return IOException
     */
    public static IOException getException(IOException e, StatisticsRecord mStatisticsRecord) {
        // End time marks when the failure surfaced; no status code is set on this path.
        mStatisticsRecord.setEndTime(Long.valueOf(System.currentTimeMillis()));

        // Codes: 101 unknown host, 102 connect timeout, 103 socket timeout, 199 any other
        // IOException.
        String ex = "199";
        if (e instanceof UnknownHostException) {
            ex = "101";
        } else if (e instanceof SocketTimeoutException) {
            ex = "103";
        } else if (e instanceof ConnectTimeoutException) {
            ex = "102";
        } else {
            ex = "199";
        }

        mStatisticsRecord.setErrorCode(ex);
        SyncHttpList(mStatisticsRecord);
        // Returning the exception lets call sites write throw getException(e, record) in one
        // statement.
        return e;
    }

    /**
     * 网络请求数据上传设置
     * 
     * @param StatisticsRecord
     * @return void
     */
    public static void SyncHttpList(StatisticsRecord mStatisticsRecord) {
        // Only report mode 1 files records; mode 2, in which CrashHandler still saves crash logs,
        // files no network records.
        if (StatisticsManager.getInstance().getReportMode() != 1) {
            return;
        }
        // A record without a URL cannot be classified and is dropped.
        if (mStatisticsRecord.getUrl() == null || mStatisticsRecord.getUrl().equals("")) {
            return;
        }
        if (mStatisticsRecord.getUrl().endsWith("jpg") || mStatisticsRecord.getUrl().endsWith("gif") || mStatisticsRecord.getUrl().endsWith("png")
                || mStatisticsRecord.getUrl().endsWith("bmp") || mStatisticsRecord.getUrl().endsWith("swf") || mStatisticsRecord.getUrl().endsWith("js")
                || mStatisticsRecord.getUrl().endsWith("css") || mStatisticsRecord.getUrl().endsWith("webp")) {
            // 记录资源类http链接请求记录
            synchronized (mRHttpInfoList) {
                // This class only adds to the lists and never removes from them.
                mRHttpInfoList.add(mStatisticsRecord);
            }
        } else {
            // 记录非资源类http链接请求记录
            synchronized (mHttpInfoList) {
                mHttpInfoList.add(mStatisticsRecord);
            }
        }
    }
}
