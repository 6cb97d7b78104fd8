/*
 * Turns on DNS and HTTP acceleration through GlobalContext.setContext after a session starts, then
 * waits for the proxy to finish initializing. It cycles the app through background and foreground
 * so the proxy starts and sends its heartbeat. A request to a whitelisted host must then reach the
 * stub server once, and its HttpInformationEntry must carry MAAGlobal.WHITE_FAST.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.maa.GlobalContext;
import com.mivaro.maa.MAAGlobal;
import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.SNInstrumentation;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With HTTP acceleration on, the proxy starts and whitelisted requests are routed through it. */
@RunWith(RobolectricTestRunner.class)
public class ProxyRouteTest {

    @Test
    public void whitelistedRequestGoesThroughTheProxy() throws Exception {
        Application app = Env.session();
        // The flags that Build.start hands on, with DNS and HTTP acceleration on.
        GlobalContext.setContext(app, true, true, true, false, "maa-key");
        // Both waits poll public MAAGlobal flags for about 20 s and fall through on timeout,
        // leaving the failure to the assertion below.
        for (int i = 0; i < 200 && !MAAGlobal.isProxyInitFinish; i++) {
            Thread.sleep(100);
        }
        // Back in the foreground, the proxy's heartbeat starts.
        Env.next("/ct/monitor", () -> Env.leave(app));
        CloudytraceStatisticsProcessor.onResume(app);
        for (int i = 0; i < 200 && !MAAGlobal.isMAA_START_PROXY; i++) {
            Thread.sleep(100);
        }
        assertTrue(MAAGlobal.isProxyInitFinish && MAAGlobal.isMAA_START_PROXY);
        assertTrue(Env.server.requests("/maa/heart").size() >= 1);

        Env.read((HttpURLConnection) SNInstrumentation.openConnection(new URL("http://api.stats.example/routed")));
        // One request on /routed shows the proxy forwarded it rather than sending it twice.
        assertEquals(1, Env.server.requests("/routed").size());
        HttpInformationEntry entry = (HttpInformationEntry) SNInstrumentation.mHttpInfoList.get(0);
        assertTrue(entry.toString(), entry.toString().contains("|" + MAAGlobal.WHITE_FAST + "|"));
    }
}
