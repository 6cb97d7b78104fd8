/*
 * Sends collected statistics to several HTTP endpoints as form-encoded POSTs: business click data,
 * sampling configuration requests, performance data, crash data and custom data. Each send method
 * picks a pre-production or production URL from urlType, builds a new Apache HttpClient with a
 * 10-second connect timeout and redirects on, and reports the outcome as a string. Except for the
 * business upload, each request carries a sign field, an MD5 hex digest of one payload joined with
 * a salt that the constructor reads from the statisticsalt.txt asset. requestSampling also writes
 * the server's sampling mode and rates back into StatisticsManager.
 */
package com.mivaro.statistics.net;

import android.content.Context;
import android.content.res.Resources;

import com.mivaro.statistics.tools.CodeUtil;
import com.mivaro.statistics.tools.Logger;
import com.mivaro.statistics.tools.StatisticsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataUploader {
    String clickUrl = "http://click.stats.example/sa/phoneSDK.gif";
    String clickTestUrl = "http://clicksit.stats.example/sa/phoneSDK.gif";
    String devClickUrl = "http://10.22.9.130:9000/da-sa-war/phoneSDK.gif";
    String httpSamplingPreUrl = "http://apmpre.stats.example/httpSampling.gif";
    String httpSamplingUrl = "http://apm.stats.example/httpSampling.gif";
    String perfPreUrl = "http://apmpre.stats.example/perfSDK.gif";
    String perfUrl = "http://apm.stats.example/perfSDK.gif";
    String crashPreUrl = "http://apmpre.stats.example/crashSDK.gif";
    String crashUrl = "http://apm.stats.example/crashSDK.gif";
    String customPreUrl = "http://apmpre.stats.example/customSDK.gif";
    String customUrl = "http://apm.stats.example/customSDK.gif";
    String pendingUrl = "";
    URL lastUrl = null;
    /**
     * Set once in the constructor. If the asset cannot be read, it keeps its initial value and
     * every later signature is computed with it.
     */
    private String salt = "";

    /**
     * For urlType "0" and for any value other than "1" this picks the test click URL; only "1"
     * selects production. Returns the response body on HTTP 200, "true" on 400 (logged as the
     * server discarding the data), an empty string on other statuses, and "false" when an
     * exception is caught.
     */
    public final String sendBusinessData(String sysData, String typeData, String urlType) {
        String serverUrl;
        if (urlType.equals("0")) {
            serverUrl = this.clickTestUrl;
        } else if (urlType.equals("1")) {
            serverUrl = this.clickUrl;
        } else {
            serverUrl = this.clickTestUrl;
        }
        String ret = "";

        Logger.logWithTag("send", "----业务统计sysdata----" + sysData);
        Logger.logWithTag("send", "----业务统计typedata----" + typeData);
        // "\n\t" must be replaced before "\n": for "a\n\tb" this gives "a*@*b", while the reverse
        // order would leave "a*@*\tb".
        if (typeData != null) {
            typeData = typeData.replace("\n\t", "*@*");
            typeData = typeData.replace("\n", "*@*");
        }
        try {
            // Only a connection timeout is set here, and a new client is built for every call, so
            // no connection state is shared between requests.
            HttpParams params = new BasicHttpParams();
            // 连接超时  
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpClientParams.setRedirecting(params, true);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpPost post = new HttpPost(serverUrl);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sysdata",
                    sysData));
            // The typedata field is left out entirely when typeData is null or empty; sysdata is
            // always sent.
            if (!(typeData == null || typeData.equals(""))) {
                nameValuePairs.add(new BasicNameValuePair("typedata",
                        typeData));
            }
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                String result = EntityUtils.toString(response.getEntity());
                Logger.logWithTag("send", "----业务统计----StatusCode() != 200--" + result);
                if (response.getStatusLine().getStatusCode() == 400) {
                    ret = "true";
                    Logger.logError("----业务统计----StatusCode() == 400--不含typedata的请求数据清除");
                }
            } else {
                ret = EntityUtils.toString(response.getEntity());
                Logger.logWithTag("send", "----业务统计----StatusCode() = 200");
            }
        } catch (UnsupportedEncodingException e) {
            ret = "false";
            Logger.logError("UnsupportedEncodingException:");
        } catch (ClientProtocolException e) {
            ret = "false";
            Logger.logError("ClientProtocolException");
        } catch (ParseException e) {
            ret = "false";
            Logger.logError("ParseException");
        } catch (IOException e) {
            ret = "false";
            Logger.logError("IOException");
        }
        return ret;
    }

    public DataUploader(Context context) {
        try {
            // Reads the asset one byte at a time into a buffer that starts at 50 bytes and grows
            // as needed. The bytes are decoded as UTF-8 and passed through CodeUtil.decodePairs
            // before being stored as salt.
            InputStream is = context.getAssets().open("statisticsalt.txt");
            ByteArrayBuffer buffer = new ByteArrayBuffer(50);
            int ch = 0;
            while ((ch = is.read()) != -1) {
                buffer.append(ch);
            }
            byte[] data1 = buffer.toByteArray();
            String content = EncodingUtils.getString(data1, "UTF-8");
            content = CodeUtil.decodePairs(content);
            salt = content;
            Logger.logError("取盐成功");
        } catch (Resources.NotFoundException e) {
            Logger.logError("取盐:NotFoundException");
        } catch (Exception e) {
            Logger.logError("取盐:Exception");
        }
    }

    /**
     * Unlike sendBusinessData, any urlType other than "0" selects the production sampling URL. The
     * sign covers sysData joined with the salt.
     */
    public final String requestSampling(String sysData, String urlType) {
        String serverUrl;
        if (urlType.equals("0")) {
            serverUrl = this.httpSamplingPreUrl;
        } else if (urlType.equals("1")) {
            serverUrl = this.httpSamplingUrl;
        } else {
            serverUrl = this.httpSamplingUrl;
        }
        String ret = "";
        String sign = md5(sysData + this.salt);
        Logger.logWithTag("send", "sys_data=" + sysData);
        Logger.logWithTag("send", "sign=" + sign);
        try {
            HttpParams params = new BasicHttpParams();
            // 连接超时  
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpClientParams.setRedirecting(params, true);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpPost post = new HttpPost(serverUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sys_data",
                    sysData));
            nameValuePairs.add(new BasicNameValuePair("sign", sign));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            // A non-200 status is only logged, and ret stays an empty string.
            if (response.getStatusLine().getStatusCode() != 200) {
                String result = EntityUtils.toString(response.getEntity());
                Logger.logWithTag("send", "sample..StatusCode() != 200--" + result);
            } else {
                String result = EntityUtils.toString(response.getEntity());
                Logger.logWithTag("send", "sample..StatusCode() = 200--" + result);
                JSONObject object = new JSONObject(result);
                // Modes 0 and 2 only set the report mode. Mode 1 also reads resratio into the
                // R-HTTP sample rate and noresratio into the HTTP sample rate. Any other value
                // changes nothing but still returns "true".
                switch (object.getInt("sampling")) {
                    case 0:
                        StatisticsManager.getInstance().setReportMode(object.getInt("sampling"));
                        break;
                    case 1:
                        StatisticsManager.getInstance().setReportMode(object.getInt("sampling"));
                        // If resratio or noresratio is missing, the JSONException is thrown after
                        // the report mode has already been set to 1, so the mode changes even
                        // though the call returns "false".
                        int resRatio = object.getInt("resratio");
                        int noResRatio = object.getInt("noresratio");
                        StatisticsManager.getInstance().setHttpSampleRate(noResRatio);
                        StatisticsManager.getInstance().setRHttpSampleRate(resRatio);
                        break;
                    case 2:
                        StatisticsManager.getInstance().setReportMode(object.getInt("sampling"));
                        break;
                    default:
                        break;
                }
                ret = "true";
            }
        } catch (UnsupportedEncodingException e) {
            ret = "false";
            Logger.logError("UnsupportedEncodingException:");
        } catch (ClientProtocolException e) {
            ret = "false";
            Logger.logError("ClientProtocolException");
        } catch (ParseException e) {
            ret = "false";
            Logger.logError("ParseException");
        } catch (IOException e) {
            ret = "false";
            Logger.logError("IOException");
        } catch (JSONException e) {
            ret = "false";
            Logger.logError("JSONException");
        }
        return ret;
    }

    /**
     * Defaults to the production performance URL for any urlType other than "0". All five data
     * fields are always added to the form, whether or not they are empty.
     */
    public final String sendPerfData(String sysData, String runData, String httpData, String perfData, String timeData, String urlType) {
        String serverUrl;
        if (urlType.equals("0")) {
            serverUrl = this.perfPreUrl;
        } else if (urlType.equals("1")) {
            serverUrl = this.perfUrl;
        } else {
            serverUrl = this.perfUrl;
        }
        String ret = "";
        String sign = "";
        // Only the first non-empty field, checked in the order run, http, perf, time, is signed.
        // For example, an empty runData and an httpData of "h" sign "h" joined with the salt. If
        // all four are empty or null, sign stays an empty string.
        if (!(runData == null || runData.equals(""))) {
            sign = md5(runData + this.salt);
        } else if (!(httpData == null || httpData.equals(""))) {
            sign = md5(httpData + this.salt);
        } else if (!(perfData == null || perfData.equals(""))) {
            sign = md5(perfData + this.salt);
        } else if (!(timeData == null || timeData.equals(""))) {
            sign = md5(timeData + this.salt);
        }
        Logger.logWithTag("send", "sysdata=" + sysData);
        Logger.logWithTag("send", "rundata=" + runData);
        Logger.logWithTag("send", "httpdata=" + httpData);
        Logger.logWithTag("send", "perfdata=" + perfData);
        Logger.logWithTag("send", "timedata=" + timeData);
        Logger.logError(sign);
        try {
            HttpParams params = new BasicHttpParams();
            // 连接超时  
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpClientParams.setRedirecting(params, true);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpPost post = new HttpPost(serverUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sys_data",
                    sysData));
            nameValuePairs.add(new BasicNameValuePair("run_data",
                    runData));
            nameValuePairs.add(new BasicNameValuePair("http_data",
                    httpData));
            nameValuePairs.add(new BasicNameValuePair("perf_data",
                    perfData));
            nameValuePairs.add(new BasicNameValuePair("time_data",
                    timeData));
            nameValuePairs.add(new BasicNameValuePair("sign", sign));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            // Returns "true" only on 200, an empty string on any other status, and "false" when an
            // exception is caught; the 200 body is read but not used.
            if (response.getStatusLine().getStatusCode() != 200) {
                String result = EntityUtils.toString(response.getEntity());
                Logger.logWithTag("send", "StatusCode() != 200--" + result);
            } else {
                EntityUtils.toString(response.getEntity());
                ret = "true";
                Logger.logWithTag("send", "StatusCode() = 200");
            }
        } catch (UnsupportedEncodingException e) {
            ret = "false";
            Logger.logError("UnsupportedEncodingException:");
        } catch (ClientProtocolException e) {
            ret = "false";
            Logger.logError("ClientProtocolException");
        } catch (ParseException e) {
            ret = "false";
            Logger.logError("ParseException");
        } catch (IOException e) {
            ret = "false";
            Logger.logError("IOException");
        }
        return ret;
    }

    /**
     * Follows the same URL choice and return rules as sendPerfData. Only crashData is signed, and
     * by Java string concatenation a null crashData is signed as "null" joined with the salt.
     */
    public final String sendCrashData(String sysData, String crashData, String urlType) {
        String serverUrl;
        if (urlType.equals("0")) {
            serverUrl = this.crashPreUrl;
        } else if (urlType.equals("1")) {
            serverUrl = this.crashUrl;
        } else {
            serverUrl = this.crashUrl;
        }
        String ret = "";
        String sign = md5(crashData + this.salt);
        Logger.logWithTag("send", sysData);
        Logger.logWithTag("send", "crashdata=" + crashData);
        Logger.logError(sign);
        try {
            HttpParams params = new BasicHttpParams();
            // 连接超时  
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpClientParams.setRedirecting(params, true);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpPost post = new HttpPost(serverUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sys_data",
                    sysData));
            nameValuePairs.add(new BasicNameValuePair("crash_data",
                    crashData));
            nameValuePairs.add(new BasicNameValuePair("sign", sign));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                String result = EntityUtils.toString(response.getEntity());
                Logger.logWithTag("send", "StatusCode() != 200--" + result);
            } else {
                EntityUtils.toString(response.getEntity());
                ret = "true";
                Logger.logWithTag("send", "StatusCode() = 200");
            }
        } catch (UnsupportedEncodingException e) {
            ret = "false";
            Logger.logError("UnsupportedEncodingException:");
        } catch (ClientProtocolException e) {
            ret = "false";
            Logger.logError("ClientProtocolException");
        } catch (ParseException e) {
            ret = "false";
            Logger.logError("ParseException");
        } catch (IOException e) {
            ret = "false";
            Logger.logError("IOException");
        }
        return ret;
    }

    /**
     * Same pattern as sendCrashData, with customData as the signed payload and custom_data as the
     * form field.
     */
    public final String sendCustomData(String sysData, String customData, String urlType) {
        String serverUrl;
        if (urlType.equals("0")) {
            serverUrl = this.customPreUrl;
        } else if (urlType.equals("1")) {
            serverUrl = this.customUrl;
        } else {
            serverUrl = this.customUrl;
        }
        String ret = "";
        String sign = md5(customData + this.salt);
        Logger.logWithTag("send", sysData);
        Logger.logWithTag("send", "customdata=" + customData);
        Logger.logError(sign);
        try {
            HttpParams params = new BasicHttpParams();
            // 连接超时  
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpClientParams.setRedirecting(params, true);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpPost post = new HttpPost(serverUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sys_data",
                    sysData));
            nameValuePairs.add(new BasicNameValuePair("custom_data",
                    customData));
            nameValuePairs.add(new BasicNameValuePair("sign", sign));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                String result = EntityUtils.toString(response.getEntity());
                Logger.logWithTag("send", "StatusCode() != 200--" + result);
            } else {
                EntityUtils.toString(response.getEntity());
                ret = "true";
                Logger.logWithTag("send", "StatusCode() = 200");
            }
        } catch (UnsupportedEncodingException e) {
            ret = "false";
            Logger.logError("UnsupportedEncodingException:");
        } catch (ClientProtocolException e) {
            ret = "false";
            Logger.logError("ClientProtocolException");
        } catch (ParseException e) {
            ret = "false";
            Logger.logError("ParseException");
        } catch (IOException e) {
            ret = "false";
            Logger.logError("IOException");
        }
        return ret;
    }

    /**
     * Returns null if MD5 or UTF-8 is unavailable, and the callers then send that null as the sign
     * value.
     */
    private static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        // b & 0xFF turns the signed byte into 0 to 255, so -1 becomes "ff". Values below 0x10 get
        // a leading zero, so 0x0A becomes "0a", which keeps the output at two lowercase hex
        // characters per byte, 32 in total.
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
}
