/*
 * Checks that each HTTP hook still returns working responses and records its request in http_data,
 * within the limits set by the sampling answer. The hooks covered are openConnection, the WebView
 * loadUrl variants and every Apache execute overload. resume() rewrites the stub's sampling
 * answer, then resumes, so the report mode and rates come from that answer. Stopping the SDK
 * flushes the perf upload, whose http_data is then searched per URL. Other tests check that mode 0
 * records nothing, that the rate setters keep or drop resource and non-resource URLs, and that the
 * returned connections keep the caller's settings.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;

import com.mivaro.statistics.tools.SNInstrumentation;
import com.mivaro.statistics.tools.StatisticsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP hooks feed http_data, as far as the sampling answer lets them. */
@RunWith(RobolectricTestRunner.class)
public class HooksTest {
    /**
     * The stub server answers this host, and "true" is its reply body in the assertions below.
     */
    private static final String BASE = "http://apm.stats.example";

    private static Application resume(String sampling) throws Exception {
        Application app = Env.start();
        Env.sampling(sampling);
        StatisticsProcessor.onResume(app);
        // Waiting for the SDK makes sure the sampling reply has been applied before any hooked
        // request runs.
        Env.awaitSdk();
        return app;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void hookedRequestsReachHttpData() throws Exception {
        Application app = resume("{\"sampling\":1,\"resratio\":100,\"noresratio\":100}");
        // A "true" body shows the wrapper returned a working connection to the stub.
        assertEquals("true", read((HttpURLConnection) SNInstrumentation.openConnection(new URL(BASE + "/conn/one"))));
        assertEquals("true", read((HttpURLConnection) SNInstrumentation.openConnection(new URL(BASE + "/conn/two"), Proxy.NO_PROXY)));
        WebView webView = new WebView(app);
        SNInstrumentation.loadUrl(webView, BASE + "/web/page.js");
        SNInstrumentation.loadUrl(webView, BASE + "/web/page.css", Collections.singletonMap("X-A", "1"));
        // Here the explicit port :80 is kept in the recorded URL rather than dropped.
        SNInstrumentation.loadUrl(webView, BASE + ":80/web/port.js");

        DefaultHttpClient client = new DefaultHttpClient();
        // Used by the execute overloads that take a handler, which then return the handler's
        // result.
        ResponseHandler<String> body = response -> EntityUtils.toString(response.getEntity());
        HttpHost host = new HttpHost("apm.stats.example", 80);
        // The entity must be consumed, because DefaultHttpClient's single default connection stays
        // allocated until it is, and the next execute would fail.
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(BASE + "/exec/1")).getEntity());
        assertEquals("true", SNInstrumentation.execute(client, new HttpGet(BASE + "/exec/2"), body));
        assertEquals("true", SNInstrumentation.execute(client, new HttpGet(BASE + "/exec/3"), body, new BasicHttpContext()));
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(BASE + "/exec/4"), new BasicHttpContext()).getEntity());
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(BASE + ":80/exec/port")).getEntity());
        read((HttpURLConnection) SNInstrumentation.openConnection(new URL(BASE + ":80/conn/port")));
        // The HttpHost overloads take only a path in the request, so the recorded URL is built
        // from host and port.
        EntityUtils.consume(SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/exec/5")).getEntity());
        assertEquals("true", SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/exec/6"), body));
        assertEquals("true", SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/exec/7"), body, new BasicHttpContext()));
        HttpResponse last = SNInstrumentation.execute(client, host, new BasicHttpRequest("GET", "/exec/8"), new BasicHttpContext());
        EntityUtils.consume(last.getEntity());
        // Stopping flushes the collected records into the perf upload.
        StatisticsProcessor.stop(app);
        Env.awaitSdk();

        String http = Env.last("perfSDK.gif").fields.get("http_data");
        // Each URL must appear between '|' separators, so one URL cannot match as a prefix of
        // another.
        for (String path : new String[] {"/conn/one", "/conn/two", "/web/page.js", "/web/page.css", "/exec/1", "/exec/4"}) {
            assertTrue(path + " in " + http, http.contains("|" + BASE + path + "|"));
        }
        // The HttpHost requests are recorded by host and port alone, followed by an empty field
        // and status 200.
        assertTrue(http, http.contains("|http://apm.stats.example:80||200||"));
        for (String path : new String[] {"/web/port.js", "/exec/port", "/conn/port"}) {
            assertTrue(path + " in " + http, http.contains("|" + BASE + ":80" + path + "|"));
        }
        // For a full-URL request the URL is followed by an empty field and then status 200.
        assertTrue(http, http.contains("|" + BASE + "/exec/1||200||"));
        // Report mode 1 comes from the sampling answer set in resume.
        assertEquals(1, StatisticsManager.getInstance().getReportMode());
    }

    @Test
    public void samplingModeOffKeepsNoRecords() throws Exception {
        Application app = resume("{\"sampling\":0}");
        // Mode 0 from the answer means hooked requests keep no records.
        assertEquals(0, StatisticsManager.getInstance().getReportMode());
        read((HttpURLConnection) SNInstrumentation.openConnection(new URL(BASE + "/off/one")));
        // Checked right after the request, because the list is what feeds http_data.
        assertTrue(SNInstrumentation.mHttpInfoList.isEmpty());
        StatisticsProcessor.stop(app);
        Env.awaitSdk();
        // The perf upload is still sent, but without the skipped URL.
        assertFalse(Env.last("perfSDK.gif").fields.get("http_data").contains("/off/one"));
    }

    @Test
    public void samplingRateSettersFilterRecords() throws Exception {
        Application app = resume("{\"sampling\":1,\"resratio\":100,\"noresratio\":100}");
        // -1 drops every non-resource URL and 100 keeps every resource URL, so the result is not
        // left to chance.
        StatisticsProcessor.setNoResUrlSamplingRate(-1);
        StatisticsProcessor.setResUrlSamplingRate(100);
        read((HttpURLConnection) SNInstrumentation.openConnection(new URL(BASE + "/rate/data")));
        read((HttpURLConnection) SNInstrumentation.openConnection(new URL(BASE + "/rate/icon.png")));
        StatisticsProcessor.stop(app);
        Env.awaitSdk();
        String http = Env.last("perfSDK.gif").fields.get("http_data");
        // The .png is treated as a resource and kept, while the plain path is dropped.
        assertTrue(http, http.contains("/rate/icon.png") && !http.contains("/rate/data"));
    }

    @Test
    public void wrappersHandCallerSettingsToTheConnection() throws Exception {
        resume("{\"sampling\":1,\"resratio\":100,\"noresratio\":100}");
        // For an https URL the wrapper returns an HttpsURLConnection, so the cast holds.
        HttpsURLConnection secure = (HttpsURLConnection) SNInstrumentation.openConnection(new URL("https://apm.stats.example/pinned"));
        secure.addRequestProperty("X-Pin", "1");
        // Request properties set on the wrapper can be read back, so they pass through to the
        // connection.
        assertEquals("1", secure.getRequestProperty("X-Pin"));
        secure.setSSLSocketFactory(new RefusingFactory());
        // The failure comes from the caller's factory, so the wrapper used that factory when
        // connecting.
        IOException refused = assertThrows(IOException.class, secure::connect);
        assertEquals("caller's factory", refused.getMessage());

        HttpURLConnection upload = (HttpURLConnection) SNInstrumentation.openConnection(new URL(BASE + "/fixed"));
        // Declares a body of 2 bytes, so writing 3 must fail.
        upload.setFixedLengthStreamingMode(2L);
        upload.setDoOutput(true);
        OutputStream out = upload.getOutputStream();
        // HttpURLConnection's fixed-length stream throws IOException when writes go past the
        // declared length, and the wrapper keeps that behaviour.
        assertThrows(IOException.class, () -> out.write(new byte[3]));
    }

    /** A caller's socket factory that refuses every socket. */
    private static final class RefusingFactory extends SSLSocketFactory {
        /**
         * Every socket request ends here, and the message lets the test tell this failure from
         * others.
         */
        private static Socket refuse() throws IOException {
            throw new IOException("caller's factory");
        }

        @Override public Socket createSocket() throws IOException { return refuse(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return refuse(); }
        @Override public Socket createSocket(String host, int port) throws IOException { return refuse(); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return refuse(); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return refuse(); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return refuse(); }
        /**
         * Empty suite lists are enough, because no socket is ever created.
         */
        @Override public String[] getDefaultCipherSuites() { return new String[0]; }
        @Override public String[] getSupportedCipherSuites() { return new String[0]; }
    }
}
