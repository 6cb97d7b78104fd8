/*
 * Sends collected statistics to the report server as URL-encoded form POSTs through Apache
 * HttpClient. Each report method builds its fields. postForm chooses the pre-release or production
 * base from the url flag and appends the endpoint path, and send executes the request, treating
 * only HTTP 200 as success. Every form carries sys_data and a sign field, the lowercase hex MD5 of
 * the payload. uploadSysData also stores the reply as the local "setting" and notifies the
 * listener. The log-file upload sends the zip as the body and moves its fields into the query
 * string.
 */
package com.mivaro.statistics.upload;

import android.content.Context;
import android.text.TextUtils;

import com.mivaro.statistics.CloudytraceListener;
import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.StatisticsService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 数据上报：表单 POST 到预发（url "0"）或生产（其他）服务器，字段为 sys_data、数据和 sign(数据的 md5)
 */
public final class ReportUploader {
    /**
     * The two bases differ only in host; serverUrl appends an endpoint path such as "crash" to
     * whichever is chosen.
     */
    private static final String PRE_SERVER = "http://ctpre.stats.example/ct/";
    private static final String PRD_SERVER = "http://ct.stats.example/ct/";

    /**
     * Created lazily in getInstance; the Context argument is not stored anywhere.
     */
    private static ReportUploader instance;

    private ReportUploader() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ReportUploader getInstance(Context context) {
        if (instance == null) {
            instance = new ReportUploader();
        }
        return instance;
    }

    private static String serverUrl(String path, String url) {
        // Only the exact string "0" selects pre-release; null, empty or any other value goes to
        // production. Example: path "monitor" with url "0" gives PRE_SERVER + "monitor".
        return ("0".equals(url) ? PRE_SERVER : PRD_SERVER) + path;
    }

    /**
     * A fresh client is built for every request, so nothing is pooled between calls; it allows 10
     * s to connect and 20 s per socket read, and follows redirects.
     */
    private static HttpClient newClient() {
        HttpParams params = new BasicHttpParams();
        // 连接超时
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpClientParams.setRedirecting(params, true);
        return new DefaultHttpClient(params);
    }

    /** 发送请求，返回 200 时的响应内容，否则 null */
    private static String send(HttpPost post) {
        try {
            HttpResponse response = newClient().execute(post);
            HttpEntity entity = response.getEntity();
            // The body is read before the status is checked. A missing entity becomes "", so a 200
            // without a body still counts as success because the result is non-null.
            String result = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            StatLogger.logDebug("send " + post.getURI() + " StatusCode=" + status);
            return status == 200 ? result : null;
        } catch (IOException e) {
            StatLogger.logError("send " + post.getURI() + " failed: " + e);
            return null;
        }
    }

    /** 表单字段为 sys_data、dataName=data 和 sign */
    private static String post(String path, String sys, String dataName, String data, String url) {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("sys_data", sys));
        if (dataName != null) {
            fields.add(new BasicNameValuePair(dataName, data));
        }
        // With no dataName the sign covers sys itself; otherwise it covers only data, not sys. So
        // uploadSysData signs its sys_data, while reportCrash signs just the crash_data value.
        fields.add(new BasicNameValuePair("sign", md5(dataName == null ? sys : data)));
        return postForm(path, fields, url);
    }

    private static String postForm(String path, List<NameValuePair> fields, String url) {
        HttpPost post = new HttpPost(serverUrl(path, url));
        try {
            post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An encoding failure yields null, which every caller treats as a failed upload.
            return null;
        }
        return send(post);
    }

    private static boolean report(String path, String sys, String dataName, String data, String url) {
        // True exactly when send got a 200 response.
        return post(path, sys, dataName, data, url) != null;
    }

    /**
     * 上报 sys_data 并取回采集设置。设置保存在 "setting" 下；不更新采样率且本地已有设置时保留本地设置。
     * 回调 CloudytraceListener：0 为服务端设置，1 为本地之前保存的设置。
     */
    public final boolean uploadSysData(String sys, String url) {
        // The "setting" endpoint receives only sys_data and sign, and its reply body is the
        // setting; the result is null on failure and "" for an empty 200.
        String setting = post("setting", sys, null, null, url);
        StatisticsService service = StatisticsService.getInstance();
        LocalDataStore store = service.getCacheStore();
        String saved = store.queryValue("setting", "");
        int resultCode = 1;
        // The server setting replaces the local one only when it is non-empty and either ratio
        // updates are on or nothing is saved yet. Example: saved non-empty and isUpdateRatio false
        // keeps the local setting, and resultCode stays 1.
        if (!TextUtils.isEmpty(setting) && (service.isUpdateRatio() || TextUtils.isEmpty(saved))) {
            store.overwriteValue("setting", setting);
            resultCode = 0;
        }
        CloudytraceListener listener = service.getListener();
        // The listener is told when a server setting was just stored (0) or a previously saved one
        // stays in effect (1); with neither there is nothing to report, so it is skipped.
        if (listener != null && (resultCode == 0 || !TextUtils.isEmpty(saved))) {
            listener.getCustomSamplineRule(resultCode, service.getSettingKey(), service.isNormalSampled(),
                    service.isUrgentSampled());
        }
        // Reflects only whether the request succeeded, not whether the reply was stored.
        return setting != null;
    }

    public static boolean reportMonitorData(String sys, String run, String http, String perf, String time, String url) {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("sys_data", sys));
        fields.add(new BasicNameValuePair("run_data", run));
        fields.add(new BasicNameValuePair("http_data", http));
        fields.add(new BasicNameValuePair("perf_data", perf));
        fields.add(new BasicNameValuePair("time_data", time));
        // The sign covers the four payload fields joined in order with no separator, excluding
        // sys_data; a null field joins as the text "null".
        fields.add(new BasicNameValuePair("sign", md5(run + http + perf + time)));
        return postForm("monitor", fields, url) != null;
    }

    public static boolean reportSocket(String sys, String basic, String rw, String exception, String time, String url) {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("sys_data", sys));
        fields.add(new BasicNameValuePair("socket_data_basic", basic));
        fields.add(new BasicNameValuePair("socket_data_rw", rw));
        fields.add(new BasicNameValuePair("socket_data_exception", exception));
        fields.add(new BasicNameValuePair("socket_data_time", time));
        // Same signing scheme as the monitor report, over the four socket fields in order.
        fields.add(new BasicNameValuePair("sign", md5(basic + rw + exception + time)));
        return postForm("socket", fields, url) != null;
    }

    public static boolean reportCustom(String sys, String data, String url) {
        // The single-payload reports below differ only in endpoint path and form field name; all
        // go through report and sign just their data.
        return report("custom", sys, "custom_data", data, url);
    }

    public static boolean reportAdr(String sys, String data, String url) {
        return report("adr", sys, "adr_data", data, url);
    }

    public static boolean reportFst(String sys, String data, String url) {
        return report("fst", sys, "fst_data", data, url);
    }

    public static boolean reportCrash(String sys, String data, String url) {
        return report("crash", sys, "crash_data", data, url);
    }

    public static boolean reportDnsHijack(String sys, String data, String url) {
        return report("dns", sys, "dns_data", data, url);
    }

    public static boolean reportJsError(String sys, String data, String url) {
        return report("jsError", sys, "js_error_data", data, url);
    }

    public static boolean reportWebView(String sys, String data, String url) {
        return report("webview", sys, "webview_data", data, url);
    }

    public static boolean reportAnr(String sys, String data, String url) {
        return report("anr", sys, "anr_data", data, url);
    }

    public static boolean reportCodePerf(String sys, String data, String url) {
        return report("codePerf", sys, "code_perf_data", data, url);
    }

    public static boolean reportAcs(String sys, String data, String url) {
        return report("acs", sys, "acs_data", data, url);
    }

    public static boolean reportSlowPerf(String sys, String data, String url) {
        return report("slowPerf", sys, "slow_perf_data", data, url);
    }

    public static boolean reportAjaxError(String sys, String data, String url) {
        return report("ajaxError", sys, "ajax_error_data", data, url);
    }

    public static boolean reportAllHttpError(String sys, String data, String url) {
        return report("httpError", sys, "http_error_data", data, url);
    }

    /** 日志压缩包作为请求体上传，sys_data 和 sign 放在查询参数中 */
    public final boolean reportLogFile(String sys, File zip, String url) {
        try {
            // sys_data and the file name are URL-encoded as UTF-8 into the query; the sign is the
            // MD5 of sys, and its hex digits need no encoding.
            HttpPost post = new HttpPost(serverUrl("logFile", url) + "?sys_data=" + URLEncoder.encode(sys, "UTF-8")
                    + "&sign=" + md5(sys) + "&name=" + URLEncoder.encode(zip.getName(), "UTF-8"));
            // The whole zip file is streamed as the request body with content type
            // application/zip.
            post.setEntity(new FileEntity(zip, "application/zip"));
            return send(post) != null;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    public static String md5(String string) {
        byte[] hash;
        try {
            // String.valueOf turns null into "null", so a null input hashes that text instead of
            // throwing.
            hash = MessageDigest.getInstance("MD5").digest(String.valueOf(string).getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Integer.toHexString drops a leading zero, so bytes below 0x10 get a "0" first to
            // keep two digits each. Example: 0x0A gives "a", written as "0a". The result is always
            // 32 characters for MD5's 16 bytes.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
}
