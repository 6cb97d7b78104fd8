/*
 * Drives StatisticsProcessor through one screen's life and through sample user and network
 * activity. onCreate builds the configuration and calls start before the other setters. The
 * lifecycle callbacks then pass this Activity to the matching StatisticsProcessor call in the
 * order Android invokes them, ending with stop in onDestroy. shop calls the reporting setters one
 * after another. load sends every request through SNInstrumentation rather than straight through
 * HttpURLConnection, WebView and HttpClient. Both are package-private, so a test in the same
 * package can call them on the live Activity.
 */
package com.mivaro.example.statistics;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.mivaro.statistics.StatisticsProcessor;
import com.mivaro.statistics.tools.SNInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * A host app's screen: starts the SDK, reports its lifecycle and what the user does, and loads
 * its data through the hooks that the build-time rewriter puts at its call sites.
 */
public class HostActivity extends Activity {
    /**
     * Plain HTTP with no port, so every URL built from it, and the HttpHost in load, goes to port
     * 80 of the same host.
     */
    static final String SERVER = "http://apm.stats.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configuration is chained onto setAppKey and takes effect with start(this), which
        // receives the Activity; the three static setters below run only after start has returned.
        StatisticsProcessor.setAppKey("host-app-key")
                .setChannel("example")
                .enableLocation(true)
                .enableDebug(true)
                .start(this);
        StatisticsProcessor.setUrlsitOrprd(1);
        StatisticsProcessor.setCellPhoneType("android");
        StatisticsProcessor.setPreviousVersionName("0.9");
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsProcessor.onResume(this);
    }

    /** The user logs in, searches, orders and pays. */
    void shop() {
        StatisticsProcessor.setSessionID("session-1");
        StatisticsProcessor.setLoginName("LoginPage");
        StatisticsProcessor.setMembershipNumber("member-42");
        StatisticsProcessor.setLocation("中国", "江苏", "南京", "玄武", "118.78", "32.04");
        StatisticsProcessor.setSearch("shoes", "12", "sport");
        StatisticsProcessor.setCustomEvent("HostActivity", "banner", "click");
        StatisticsProcessor.setRegistr("member-42");
        StatisticsProcessor.setOrder("order-7", "1");
        StatisticsProcessor.setPerfData("120", SERVER + "/list", "300", "200", "2048");
        // setCustomData is called once with a String value and once with a map; the map boxes the
        // count 2 as an Integer.
        StatisticsProcessor.setCustomData("cart", "add", "sku-1");
        HashMap<String, Object> cart = new HashMap<String, Object>();
        cart.put("count", 2);
        StatisticsProcessor.setCustomData("cart", "checkout", cart);
        StatisticsProcessor.setLogout();
    }

    /** Loads data and pages the ways an app does, each call site as the rewriter leaves it. */
    void load() throws IOException {
        // openConnection sends nothing by itself; read calls getInputStream, which connects, sends
        // the GET and waits for the response, and the cast holds because the URL scheme is http.
        read((HttpURLConnection) SNInstrumentation.openConnection(new URL(SERVER + "/api/list")));
        // Proxy.NO_PROXY makes this connection go direct, ignoring any proxy the system is set to
        // use.
        read((HttpURLConnection) SNInstrumentation.openConnection(new URL(SERVER + "/api/detail"), Proxy.NO_PROXY));
        WebView webView = new WebView(this);
        SNInstrumentation.loadUrl(webView, SERVER + "/page/index.html");
        // singletonMap gives an immutable one-entry header map.
        SNInstrumentation.loadUrl(webView, SERVER + "/page/help.html", Collections.singletonMap("Accept-Language", "zh"));
        // DefaultHttpClient keeps a single connection by default, so each response must be read to
        // its end before the next execute. The calls without a handler release it with
        // EntityUtils.consume, and the ResponseHandler overloads consume the entity themselves.
        HttpClient client = new DefaultHttpClient();
        // BasicResponseHandler returns the body as a String and throws HttpResponseException, an
        // IOException, for a status of 300 or more; load lets it propagate.
        ResponseHandler<String> text = new BasicResponseHandler();
        // With no scheme or port this means http on port 80, so the relative paths of the
        // BasicHttpRequest calls reach the same server as SERVER.
        HttpHost host = new HttpHost("apm.stats.example");
        // The eight calls go through each execute overload once: request alone, with a handler,
        // with a handler and context, and with a context, then the same four with an explicit
        // host.
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(SERVER + "/apache/1")).getEntity());
        SNInstrumentation.execute(client, new HttpGet(SERVER + "/apache/2"), text);
        SNInstrumentation.execute(client, new HttpGet(SERVER + "/apache/3"), text, new BasicHttpContext());
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(SERVER + "/apache/4"), new BasicHttpContext()).getEntity());
        EntityUtils.consume(SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/apache/5")).getEntity());
        SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/apache/6"), text);
        SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/apache/7"), text, new BasicHttpContext());
        EntityUtils.consume(SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/apache/8"), new BasicHttpContext()).getEntity());
    }

    /**
     * Drains the body one byte at a time until read returns -1. Try-with-resources closes the
     * stream even when a read throws, and a status of 400 or more makes getInputStream throw an
     * IOException instead.
     */
    private static void read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            while (in.read() != -1) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsProcessor.onPause(this, "HostActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatisticsProcessor.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Both calls run before super.onDestroy, while the Activity is still alive; the exit time
        // is milliseconds since the epoch as a decimal string.
        StatisticsProcessor.setExitTime(this, String.valueOf(System.currentTimeMillis()));
        StatisticsProcessor.stop(this);
        super.onDestroy();
    }
}
