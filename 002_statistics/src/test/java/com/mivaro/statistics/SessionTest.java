/*
 * Drives the public StatisticsProcessor calls through whole sessions and checks two things: the
 * requests the server recorded, and the values left in the config store. Each test starts with
 * Env.start, opens a session with onResume and ends with stop followed by Env.awaitSdk. The
 * uploads are only checked after that wait. The third test cuts the network partway through, so
 * the queue keys fill up and then empty on the next resume.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Sessions, pages, events and setters, and the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void sessionUploadsPagesTimeAndEvents() throws Exception {
        Application app = Env.start();
        StatisticsProcessor.onResume(app);
        StatisticsProcessor.setCustomEvent("PageA", "color", "red");
        StatisticsProcessor.setSearch("shoes", "12", "sport");
        StatisticsProcessor.setRegistr("M-1");
        StatisticsProcessor.setOrder("O-9", "1");
        StatisticsProcessor.onPause(app, "PageA");
        Env.background(app);
        StatisticsProcessor.onStop(app);
        StatisticsProcessor.stop(app);
        Env.awaitSdk();

        assertNotNull(Env.last("httpSampling.gif"));
        String typedata = Env.last("phoneSDK.gif").fields.get("typedata");
        // The page name is written between pipe separators, so "|PageA|" shows the name landed
        // inside the page data rather than anywhere in the string.
        assertTrue(typedata, typedata.contains("\"info_page\":\"") && typedata.contains("|PageA|"));
        assertTrue(typedata, typedata.contains("\"info_customevent\":\"") && typedata.contains("red"));
        assertTrue(typedata, typedata.contains("shoes") && typedata.contains("M-1") && typedata.contains("O-9"));
        StubServer.Request perf = Env.last("perfSDK.gif");
        assertFalse(perf.fields.get("time_data").isEmpty());
        assertFalse(perf.fields.get("run_data").isEmpty());
        // The stored page key must be empty once the session has stopped.
        assertEquals("", Env.store().getValue("page"));
    }

    @Test
    public void settersShowInTheUploadsAndItsHost() throws Exception {
        Application app = Env.start();
        StatisticsProcessor.onResume(app);
        StatisticsProcessor.setSessionID("S-1");
        StatisticsProcessor.setCellPhoneType("pad");
        StatisticsProcessor.setLoginName("Landing");
        StatisticsProcessor.setMembershipNumber("MS-5");
        StatisticsProcessor.setPreviousVersionName("0.9");
        StatisticsProcessor.setLocation("中国", "江苏", "南京", "玄武", "118.8", "32.0");
        StatisticsProcessor.setUrlsitOrprd(1);
        StatisticsProcessor.stop(app);
        Env.awaitSdk();

        StubServer.Request click = Env.last("phoneSDK.gif");
        assertEquals("click.stats.example", click.host);
        // The limit of -1 keeps trailing empty fields, so the indexes below stay fixed even when
        // the last fields are blank.
        String[] sys = click.fields.get("sysdata").split("\\|", -1);
        assertEquals("pad", sys[2]);
        assertEquals("S-1", sys[8]);
        // City and district from setLocation come out joined with an asterisk.
        assertEquals("南京*玄武", sys[9]);
        // Index 11 reads R after setLoginName here, and G after setLogout in the second session.
        assertEquals("R", sys[11]);
        assertEquals("Landing", sys[12]);
        assertEquals("0.9", sys[14]);
        // Latitude comes before longitude here, the reverse of their order in the setLocation
        // arguments.
        assertEquals("32.0;118.8", sys[16]);
        assertEquals("MS-5", sys[17]);
        String[] app1 = Env.last("perfSDK.gif").fields.get("sys_data").split("\\|", -1);
        assertEquals("江苏", app1[8]);
        assertEquals("南京", app1[9]);
        // With setUrlsitOrprd(1) both uploads go to one pair of hosts; the 0 set in the second
        // session moves both to the other pair, checked at the end.
        assertEquals("apm.stats.example", Env.last("perfSDK.gif").host);

        StatisticsProcessor.onResume(app);
        StatisticsProcessor.setLogout();
        StatisticsProcessor.setUrlsitOrprd(0);
        StatisticsProcessor.stop(app);
        Env.awaitSdk();
        click = Env.last("phoneSDK.gif");
        assertEquals("clicksit.stats.example", click.host);
        assertEquals("G", click.fields.get("sysdata").split("\\|", -1)[11]);
        assertEquals("apmpre.stats.example", Env.last("perfSDK.gif").host);
    }

    @Test
    public void offlineDataIsQueuedAndDrainedOnResume() throws Exception {
        Application app = Env.start();
        StatisticsProcessor.onResume(app);
        StatisticsProcessor.setCustomEvent("PageB", "offline", "queued");
        StatisticsProcessor.setCustomData("cart", "add", "offline-custom");
        Env.awaitSdk();
        Env.network(app, false);
        // The count is taken after the first wait, so the comparison below covers only what stop
        // does while the network is off.
        int before = Env.server.requests().size();
        StatisticsProcessor.stop(app);
        Env.awaitSdk();

        // Nothing is sent while offline. Instead the three queue keys hold the data and the
        // custom_data key is left empty.
        assertEquals(before, Env.server.requests().size());
        assertFalse(Env.store().getValue("sendQueue").isEmpty());
        assertFalse(Env.store().getValue("sendQueuesys").isEmpty());
        assertFalse(Env.store().getValue("sendQueuecus").isEmpty());
        assertEquals("", Env.store().getValue("custom_data"));

        Env.network(app, true);
        // Resuming once the network is back sends the queued page, event and custom data, and all
        // three queue keys end up empty.
        StatisticsProcessor.onResume(app);
        Env.awaitSdk();
        assertTrue(Env.last("phoneSDK.gif").fields.get("typedata").contains("queued"));
        assertTrue(Env.last("customSDK.gif").fields.get("custom_data").contains("offline-custom"));
        assertEquals("", Env.store().getValue("sendQueue"));
        assertEquals("", Env.store().getValue("sendQueuesys"));
        assertEquals("", Env.store().getValue("sendQueuecus"));
        // Closes the session opened by the resume above.
        StatisticsProcessor.stop(app);
        Env.awaitSdk();
    }
}
