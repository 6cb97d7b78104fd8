/*
 * An Android screen that exercises each way an app feeds the statistics SDK. It covers launch and
 * module timings, custom data, logging and a thread crash, log-file upload, and network, socket,
 * database and JSON calls routed through the instrumentation wrappers. It also covers web pages
 * with JavaScript clients. The screen never calls shop, load, work, openPages, crash or sendLogs
 * itself; code holding the activity calls them, while onResume and onPause report the lifecycle to
 * the SDK. The web client fields are kept on the instance so that code can reach their bridges
 * after openPages.
 */
package com.mivaro.example.com;

import android.app.Activity;

import com.mivaro.statistics.CloudytraceLog;
import com.mivaro.statistics.CloudytraceLogFileUploadListener;
import com.mivaro.statistics.CloudytraceStatisticsProcessor;
import com.mivaro.statistics.agent.outenum.AppLaunchType;
import com.mivaro.statistics.agent.outenum.ModuleDataType;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.mivaro.statistics.tools.GsonInstrumentation;
import com.mivaro.statistics.tools.JSONInstrumentation;
import android.webkit.WebView;

import com.mivaro.statistics.tools.JSUCWebChromeClient;
import com.mivaro.statistics.tools.JSUCWebViewClient;
import com.mivaro.statistics.tools.JSWebChromeClient;
import com.mivaro.statistics.tools.JSWebViewClient;
import com.mivaro.statistics.tools.SNInstrumentation;
import com.mivaro.statistics.tools.SNUcInstrument;
import com.mivaro.statistics.tools.SQLiteInstrumentation;
import com.mivaro.statistics.tools.SocketChannelInstrumentation;
import com.mivaro.statistics.tools.SocketInstrumentation;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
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

/** A host app's screen: reports its lifecycle and what the user does to the SDK. */
public class HostActivity extends Activity {

    /** The screen's data module loads, timed step by step; the user adds to the cart. */
    void shop() {
        // Reports a launch from the icon for this screen, with 850 as its time value.
        CloudytraceStatisticsProcessor.setAppLaunchTimeData(AppLaunchType.icon, "HostActivity", 850);
        // moduleStart returns the module key that every later timing call passes. The steps are
        // reported in the order http start, http end, view start, view end, module end.
        String module = CloudytraceStatisticsProcessor.moduleStart("goods", "http://api.stats.example/goods");
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.httpStart, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.httpEnd, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.viewStart, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.viewEnd, module);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.moduleEnd, module);
        // Every perf value is passed as a string, the negative one included.
        CloudytraceStatisticsProcessor.setPerfData("list", "-67", "320", "512", "20480");
        CloudytraceStatisticsProcessor.setCustomData("cart", "add", "sku-1");
        HashMap<String, Object> order = new HashMap<String, Object>();
        order.put("count", 2);
        // The setCustomData overloads differ in their trailing flags: a map payload with one flag,
        // and a string payload with two.
        CloudytraceStatisticsProcessor.setCustomData("cart", "checkout", order, true);
        CloudytraceStatisticsProcessor.setCustomData("pay", "ERROR", "card declined", true, true);
    }

    /** The app logs as it works, then a worker thread fails. */
    void crash() throws InterruptedException {
        CloudytraceLog.i("Cart", "opening cart");
        CloudytraceLog.w("Cart", "price list is stale");
        CloudytraceLog.e("Cart", "checkout failed");
        // Nothing catches the exception inside run, so it goes to the thread's uncaught handler.
        // join blocks until the worker has died.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("cart worker failed");
            }
        }, "cart-worker");
        worker.start();
        worker.join();
    }

    /** The app writes its own log files and asks the SDK to upload them. */
    void sendLogs(CloudytraceLogFileUploadListener listener) throws IOException {
        // The files go in a subfolder of the app's files directory, and uploadLogFile receives
        // that folder's path rather than single files.
        File dir = new File(getFilesDir(), "logs/today");
        dir.mkdirs();
        for (String name : new String[] {"app.log", "net.log"}) {
            // Each writer is closed right after its one line, so the files are complete before the
            // upload is requested.
            FileWriter writer = new FileWriter(new File(dir, name));
            writer.write("log lines of " + name + "\n");
            writer.close();
        }
        HashMap<String, Object> extra = new HashMap<String, Object>();
        extra.put("user", "user-9");
        // The three booleans are passed in position; the listener is handed the upload's result
        // code.
        CloudytraceStatisticsProcessor.uploadLogFile(dir.getPath(), extra, false, true, true, listener);
    }

    /** Loads data the ways an app does, each call site as the rewriter leaves it. */
    void load() throws IOException {
        String api = "http://api.stats.example";
        // The backup call fails at once on the loopback port. The IOException is caught so the
        // calls below still run.
        try {
            // The app's backup server is down: nothing listens there.
            read(SNInstrumentation.openConnection(new URL("http://127.0.0.1:1/backup")));
        } catch (IOException down) {
            // the SDK checks the network for this failure
        }
        // Every call site wraps the library call it stands in for: URL connections through
        // openConnection or open, Apache through execute, okhttp 2 through newCall, okhttp 3
        // through newCall3 and the wrapper's client builders.
        read(SNInstrumentation.openConnection(new URL(api + "/goods")));
        // api.stats.example is on the HTTPS acceleration whitelist: this one takes the MAA channel.
        read(SNInstrumentation.openConnection(new URL("https://api.stats.example/secure/cart")));
        // The overload with an explicit Proxy.NO_PROXY is exercised here alongside the default
        // one.
        read(SNInstrumentation.openConnection(new URL(api + "/status/404/goods"), Proxy.NO_PROXY));
        read(SNInstrumentation.open(new OkUrlFactory(new com.squareup.okhttp.OkHttpClient()), new URL(api + "/img/logo.png")));

        HttpClient client = new DefaultHttpClient();
        ResponseHandler<String> text = new BasicResponseHandler();
        HttpHost host = new HttpHost("api.stats.example");
        // EntityUtils.consume drains and releases each entity so DefaultHttpClient's one
        // connection is free for the next execute; the ResponseHandler overloads release it
        // themselves.
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(api + "/apache/1")).getEntity());
        SNInstrumentation.execute(client, new HttpGet(api + "/apache/2"), text);
        SNInstrumentation.execute(client, new HttpGet(api + "/apache/3"), text, new BasicHttpContext());
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(api + "/apache/4"), new BasicHttpContext()).getEntity());
        // These overloads take an HttpHost plus a relative request instead of a full URL.
        EntityUtils.consume(SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/apache/5")).getEntity());
        SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/apache/6"), text);
        SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/apache/7"), text, new BasicHttpContext());
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(api + "/status/500/apache/8")).getEntity());

        com.squareup.okhttp.OkHttpClient ok2 = new com.squareup.okhttp.OkHttpClient();
        // The sync call reads the whole body, and body().string() also closes it.
        SNInstrumentation.newCall(ok2, new com.squareup.okhttp.Request.Builder().url(api + "/ok2/sync").build())
                .execute().body().string();
        // enqueue returns at once; onResponse later runs on okhttp's dispatcher thread, and
        // onFailure does nothing.
        SNInstrumentation.newCall(ok2, new com.squareup.okhttp.Request.Builder().url(api + "/ok2/async").build())
                .enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                        response.body().string();
                    }
                });

        // The okhttp 3 clients come from the wrapper, through newBuilder3 with buildOKHttpClient3
        // or through initOKHttpClient3, never from a plain constructor.
        okhttp3.OkHttpClient ok3 = SNInstrumentation.buildOKHttpClient3(SNInstrumentation.newBuilder3());
        SNInstrumentation.newCall3(ok3, new okhttp3.Request.Builder().url(api + "/ok3/sync").build()).execute().body().string();
        SNInstrumentation.newCall3(SNInstrumentation.initOKHttpClient3(), new okhttp3.Request.Builder().url(api + "/ok3/async").build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        response.body().string();
                    }
                });
    }

    /** Talks to its server over raw sockets, keeps a local database and parses JSON. */
    void work() throws Exception {
        // An HTTP/1.0 request with no keep-alive, so the server closes the connection after its
        // reply and the byte loop below ends at -1.
        byte[] get = "GET /raw HTTP/1.0\r\nHost: api.stats.example\r\n\r\n".getBytes("UTF-8");
        Socket socket = SocketInstrumentation.init("api.stats.example", 80);
        socket.getOutputStream().write(get);
        while (socket.getInputStream().read() != -1) {
        }
        socket.close();
        // The channel is opened directly; only connect, write, read and close go through the
        // wrapper, and the single read takes at most 1024 bytes of the reply.
        SocketChannel channel = SocketChannel.open();
        SocketChannelInstrumentation.connect(channel, new InetSocketAddress("api.stats.example", 80));
        SocketChannelInstrumentation.write(channel, ByteBuffer.wrap(get));
        SocketChannelInstrumentation.read(channel, ByteBuffer.allocate(1024));
        SocketChannelInstrumentation.close(channel);

        // Every statement goes through SQLiteInstrumentation; the query's cursor is closed at once
        // because only the call itself matters here.
        SQLiteDatabase db = openOrCreateDatabase("host.db", MODE_PRIVATE, null);
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS cart (sku TEXT)");
        ContentValues row = new ContentValues();
        row.put("sku", "sku-1");
        SQLiteInstrumentation.insert(db, "cart", null, row);
        SQLiteInstrumentation.query(db, "cart", null, null, null, null, null, null).close();
        db.close();

        Gson gson = new Gson();
        // Parses a one-field object and serializes the result back, then does the same through the
        // JSONObject wrappers.
        GsonInstrumentation.toJson(gson, GsonInstrumentation.fromJson(gson, "{\"sku\":\"sku-1\"}", Object.class));
        JSONInstrumentation.toJSONString(JSONInstrumentation.newJSONObject("{\"count\":2}"));
    }

    /**
     * Fields rather than locals, so code holding the activity can call their callbacks and reach
     * getBridge after openPages.
     */
    final JSWebViewClient pageClient = new JSWebViewClient();
    final JSWebChromeClient pageChrome = new JSWebChromeClient();
    final JSUCWebViewClient ucPageClient = new JSUCWebViewClient();

    /** Shows the shop's web pages, in Android's WebView and in the UC one. */
    WebView[] openPages() {
        WebView page = new WebView(this);
        // The client pair is attached under the name shop before any load, so all three loads
        // below go through the wrapped clients.
        SNInstrumentation.setWebViewListener(page, "shop", pageClient, pageChrome);
        SNInstrumentation.loadUrl(page, "http://api.stats.example/page.html");
        SNInstrumentation.postUrl(page, "http://api.stats.example/search", "q=shoes".getBytes());
        SNInstrumentation.loadDataWithBaseURL(page, "http://api.stats.example/", "<p>offer</p>", "text/html", "UTF-8", null);
        // The UC WebView has its own wrapper, SNUcInstrument, with the same listener-then-load
        // order.
        com.uc.webview.export.WebView ucPage = new com.uc.webview.export.WebView(this);
        SNUcInstrument.setWebViewListener(ucPage, "uc-shop", ucPageClient, new JSUCWebChromeClient());
        SNUcInstrument.loadUrl(ucPage, "http://api.stats.example/uc.html");
        // Only Android's WebView is returned; the UC page is reached only through ucPageClient.
        return new WebView[] {page};
    }

    private static void read(URLConnection connection) throws IOException {
        // The cast holds only for http and https URLs, which is all that load passes in.
        HttpURLConnection http = (HttpURLConnection) connection;
        // For a status of 400 or more getInputStream throws, so those responses are drained from
        // getErrorStream instead.
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        while (in.read() != -1) {
        }
        in.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity's own super call runs first, then the SDK hears of the resume; onPause
        // follows the same order.
        CloudytraceStatisticsProcessor.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CloudytraceStatisticsProcessor.onPause(this);
    }
}
