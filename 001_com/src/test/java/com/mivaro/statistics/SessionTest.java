/*
 * Checks that page resumes are traced and the CPU monitor thread runs while the app is in front.
 * Leaving the app must send one monitor upload and then stop that thread. monitorRunning finds the
 * thread by its name, so the test needs no reference to it.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.statistics.tools.StatisticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Pages, the monitor thread and the flush on going to the background. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Scans every thread the JVM lists and matches on the name. isAlive is checked because the
     * list can still hold a thread that has ended.
     */
    private static boolean monitorRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("getCPURateThread") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sessionFlushesOnBackground() throws Exception {
        Application app = Env.start();
        CloudytraceStatisticsProcessor.onResume(app, "PageA");
        CloudytraceStatisticsProcessor.onResume(app);
        CloudytraceStatisticsProcessor.setPageTraceName(app, "PageB");
        String[] traces = StatisticsService.getInstance().getPageTraces();
        // The assertion expects the nameless onResume to be traced under the Application's class
        // name. Its entry sits in the first trace string next to PageA's, ended by ';'.
        assertTrue(traces[0], traces[0].contains("@PageA;") && traces[0].contains("@android.app.Application;"));
        // setPageTraceName starts a second trace entry, which must end with the new page name.
        assertTrue(traces[1], traces[1].endsWith("@PageB"));
        assertTrue(monitorRunning());

        Env.leave(app);
        StubServer.Request monitor = Env.await("/ct/monitor", 1);
        assertFalse(monitor.fields.get("time_data").isEmpty());
        // String.split drops trailing empty strings, so this count of four also fails if
        // run_data's last field is empty.
        assertEquals(4, monitor.fields.get("run_data").split("\\|").length);
        assertTrue(monitor.fields.get("sys_data").startsWith("key-1|"));
        // The monitor thread ends after the flush rather than during it, so the test waits 200 ms
        // before checking it is gone.
        Thread.sleep(200);
        assertFalse(monitorRunning());
    }
}
