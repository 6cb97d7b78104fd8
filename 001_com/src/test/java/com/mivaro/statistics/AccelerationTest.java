/*
 * Robolectric tests of the acceleration switch. startAccelerated serves a maa.json with the given
 * Https block, starts the SDK with HTTPS acceleration enabled and waits for the config fetch. The
 * first test shows an open config whitelisting one domain: the heartbeat opens the channel and a
 * whitelisted request goes through it, then a closed config shuts acceleration off. The second
 * test sets global state by hand to check the per-request decision by status, filter and percent.
 * The third checks the JSON parser.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.maa.MAAGlobal;
import com.mivaro.maa.http.HttpOptimizer;
import com.mivaro.maa.utils.JsonUtils;

import com.mivaro.statistics.tools.SNInstrumentation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The acceleration config opens or closes HTTPS acceleration, decided per request. The JDK's
 * TLS serves the stub's HTTPS in this JVM, which it can't beside Robolectric's Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccelerationTest {

    private static void startAccelerated(String httpsConfig) throws Exception {
        Application app = Env.prepare();
        Env.answer("maa.json", "{\"Http\":[],\"Https\":[" + httpsConfig + "]}");
        // Counts earlier config fetches, so the wait below looks for exactly one more than the
        // stub had already seen.
        int fetched = Env.server.requests("/maa/config").size();
        CloudytraceStatisticsProcessor.setAppKey("key-1").enableLocation(false).enableNativeCrash(false)
                .enableHttpsAccelerate(true).start(app);
        Env.await("/maa/config", fetched + 1);
        // The request reaching the stub comes before the config is applied, so a short pause lets
        // it take effect before the assertions.
        Thread.sleep(300);
    }

    @Test
    public void configOpensThenClosesAcceleration() throws Exception {
        startAccelerated("{\"MaaStart\":true,\"IsAllMaa\":false,\"MaaTest\":false,\"Percent\":\"100\",\"MaaDomain\":[\"api.stats.example\"]}");
        assertEquals(MAAGlobal.maa_status.OPEN, MAAGlobal.MAA_STATUS_HTTPS);
        assertTrue(HttpOptimizer.isFastestDNSOpenHttps(new URL("https://api.stats.example/list")));
        assertFalse(HttpOptimizer.isFastestDNSOpenHttps(new URL("https://other.stats.example/list")));
        // The HTTPS heartbeat reaches the server and opens the channel.
        Env.await("/maa/heartHttps", 1);
        // Polls up to 50 × 100 ms, that is 5 s, for the channel flag to be set after the
        // heartbeat.
        for (int i = 0; i < 50 && !MAAGlobal.isMAA_START_HTTPS; i++) {
            Thread.sleep(100);
        }
        assertTrue(MAAGlobal.isMAA_START_HTTPS);
        // A whitelisted HTTPS request now takes the channel (okhttp) and is marked fast.
        HttpURLConnection secure = (HttpURLConnection) SNInstrumentation.openConnection(new URL("https://api.stats.example/secure"));
        secure.getInputStream().close();
        assertEquals(1, Env.server.requests("/secure").size());
        // Splitting with -1 keeps trailing empty fields so positions 16 and 17 stay valid. Field
        // 17 is the fast mark, and field 16 decodes to text naming OkHttp, showing the channel
        // served the request.
        String[] entry = SNInstrumentation.mHttpInfoList.get(0).toString().split("\\|", -1);
        assertEquals(MAAGlobal.WHITE_FAST, entry[17]);
        assertTrue(new String(Base64.getMimeDecoder().decode(entry[16])).contains("OkHttp"));

        // Same whitelist as before with MaaStart false, so only the switch changes.
        startAccelerated("{\"MaaStart\":false,\"IsAllMaa\":false,\"MaaTest\":false,\"Percent\":\"100\",\"MaaDomain\":[\"api.stats.example\"]}");
        assertEquals(MAAGlobal.maa_status.CLOSE, MAAGlobal.MAA_STATUS_HTTPS);
        assertFalse(HttpOptimizer.isFastestDNSOpenHttps(new URL("https://api.stats.example/list")));
    }

    @Test
    public void perRequestDecisionByStatusAndPercent() throws Exception {
        MAAGlobal.whiteList = Arrays.asList("api.stats.example");
        // With the filter on, OPEN accelerates whitelisted hosts only.
        MAAGlobal.isMAAFilter = true;
        URL listed = new URL("http://api.stats.example/list");
        URL other = new URL("http://other.stats.example/list");
        MAAGlobal.MAA_STATUS = MAAGlobal.maa_status.OPEN;
        assertTrue(HttpOptimizer.isFastestDNSOpen(listed));
        assertFalse(HttpOptimizer.isFastestDNSOpen(other));
        MAAGlobal.MAA_STATUS = MAAGlobal.maa_status.SAMPLE;
        // In SAMPLE with the filter off, percent alone decides for any host: -1 rejects and 100
        // accepts.
        MAAGlobal.isMAAFilter = false;
        MAAGlobal.percent = -1;
        assertFalse(HttpOptimizer.isFastestDNSOpen(other));
        MAAGlobal.percent = 100;
        assertTrue(HttpOptimizer.isFastestDNSOpen(other));
        // CLOSE rejects even a whitelisted host.
        MAAGlobal.MAA_STATUS = MAAGlobal.maa_status.CLOSE;
        assertFalse(HttpOptimizer.isFastestDNSOpen(listed));
    }

    @Test
    public void configStringsStartingWithABracketStayStrings() throws Exception {
        // A string value beginning with "[" must come back as that string, not be parsed as an
        // array.
        assertEquals("[not a list", JsonUtils.parseJsonObject("{\"note\":\"[not a list\"}").get("note"));
    }
}
