/*
 * Sends requests through each SNInstrumentation entry point to the stub server: HttpURLConnection,
 * OkUrlFactory, Apache DefaultHttpClient, okhttp 2 and okhttp 3. Each test then looks up the
 * resulting HttpInformationEntry in the static lists the hooks fill. Ordinary requests go to
 * mHttpInfoList, resources such as images to mRHttpInfoList, and error statuses to mEHttpInfoList.
 * Entries are matched by full request URL, and the error test also follows its entry into the
 * /ct/httpError upload after a flush.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.statistics.beans.BaseBean;
import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.SNInstrumentation;
import com.squareup.okhttp.OkUrlFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each HTTP hook records its request, and the records reach the uploads. */
@RunWith(RobolectricTestRunner.class)
public class HttpHooksTest {
    /**
     * Host the stub server answers for. Paths under /status/500 get that status, and /ok2 and /ok3
     * bodies read as true.
     */
    private static final String API = "http://api.stats.example";

    /**
     * Polls up to 100 times at 50 ms, about 5 s, since an entry may be recorded after the response
     * returns. Each pass iterates a copy taken under the list's monitor. It casts every bean, so
     * the list must hold only HttpInformationEntry, and it returns null when nothing matched.
     */
    private static HttpInformationEntry find(List<? extends BaseBean> list, String path) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (list) {
                for (BaseBean bean : new ArrayList<BaseBean>(list)) {
                    if (((HttpInformationEntry) bean).getRequestHostUrl().equals(API + path)) {
                        return (HttpInformationEntry) bean;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void httpUrlConnection() throws Exception {
        Env.session();
        // read drains the body so the hook records the finished response.
        Env.read((HttpURLConnection) SNInstrumentation.openConnection(new URL(API + "/conn")));
        HttpInformationEntry entry = find(SNInstrumentation.mHttpInfoList, "/conn");
        assertEquals("200", entry.getStatusCode());
        // The bar-separated record carries the URL followed by the status and then 4.
        assertTrue(entry.toString(), entry.toString().contains("|" + API + "/conn|200|4|"));
    }

    @Test
    public void okUrlFactoryAndResourceSplit() throws Exception {
        Env.session();
        // A .png path counts as a resource: it lands in mRHttpInfoList and leaves mHttpInfoList
        // empty.
        Env.read(SNInstrumentation.open(new OkUrlFactory(new com.squareup.okhttp.OkHttpClient()), new URL(API + "/img/logo.png")));
        assertNotNull(find(SNInstrumentation.mRHttpInfoList, "/img/logo.png"));
        assertTrue(SNInstrumentation.mHttpInfoList.isEmpty());
    }

    @Test
    public void apacheExecuteAndErrorEntries() throws Exception {
        Application app = Env.session();
        DefaultHttpClient client = new DefaultHttpClient();
        // EntityUtils.consume reads and closes the body, releasing the connection before the same
        // client executes again.
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(API + "/apache")).getEntity());
        assertEquals("200", find(SNInstrumentation.mHttpInfoList, "/apache").getStatusCode());
        EntityUtils.consume(SNInstrumentation.execute(client, new HttpGet(API + "/status/500/apache")).getEntity());
        // The 500 status puts the entry into mEHttpInfoList, and after the flush its record
        // appears in the httpError upload.
        assertNotNull(find(SNInstrumentation.mEHttpInfoList, "/status/500/apache"));
        String errors = Env.nextWith("/ct/httpError", "http_error_data", "/status/500/apache|", () -> Env.leave(app))
                .fields.get("http_error_data");
        assertTrue(errors, errors.contains("|" + API + "/status/500/apache|500|"));
    }

    @Test
    public void okhttp2Calls() throws Exception {
        Env.session();
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        assertEquals("true", SNInstrumentation.newCall(client,
                new com.squareup.okhttp.Request.Builder().url(API + "/ok2").build()).execute().body().string());
        HttpInformationEntry entry = find(SNInstrumentation.mHttpInfoList, "/ok2");
        assertEquals("200", entry.getStatusCode());
        // okhttp 2 timings: each end is at or after its start.
        assertTrue(entry.toString(), entry.dnsEnd >= entry.dnsStart && entry.connectEnd >= entry.connectStart);
    }

    @Test
    public void okhttp3Calls() throws Exception {
        Env.session();
        // okhttp 3.2 can't read a trust manager out of Robolectric's Conscrypt: use the JDK's TLS.
        java.security.Security.removeProvider("Conscrypt");
        // Both the builder and the client come from SNInstrumentation, and the call goes through
        // newCall3.
        okhttp3.OkHttpClient client = SNInstrumentation.buildOKHttpClient3(SNInstrumentation.newBuilder3());
        assertEquals("true", SNInstrumentation.newCall3(client,
                new okhttp3.Request.Builder().url(API + "/ok3").build()).execute().body().string());
        HttpInformationEntry entry = find(SNInstrumentation.mHttpInfoList, "/ok3");
        assertEquals("200", entry.getStatusCode());
        // Unlike the okhttp 2 check, this one also needs a positive dnsStart.
        assertTrue(entry.dnsStart > 0 && entry.dnsEnd >= entry.dnsStart);
    }
}
