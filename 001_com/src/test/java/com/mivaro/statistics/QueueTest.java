/*
 * Covers the two ways an upload ends up in remain_data and is later sent. Going offline before a
 * flush queues the monitor data under sendQueuesys, and a refused custom upload queues it under
 * sendQueuecus. Each test waits for the queue row and restores the network or the server. It then
 * triggers the resend by resume or by a connectivity broadcast and checks that the data arrives
 * and the row is deleted.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What can't be sent is kept in remain_data and drained later. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    /**
     * Null active network info reads as offline. Otherwise a connected Wi-Fi network is installed
     * on the shadow ConnectivityManager.
     */
    private static void network(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineFlushIsQueuedAndDrainedOnResume() throws Exception {
        Application app = Env.session();
        CloudytraceStatisticsProcessor.setPerfData("offline", "1", "2", "3", "4");
        network(app, false);
        Env.leave(app);
        // Up to 10 s for the failed flush to write its row.
        for (int i = 0; i < 100 && !Env.store().hasData("sendQueuesys"); i++) {
            Thread.sleep(100);
        }
        assertTrue(Env.store().hasData("sendQueuesys"));

        network(app, true);
        String perf = Env.nextWith("/ct/monitor", "perf_data", "|offline|", () -> CloudytraceStatisticsProcessor.onResume(app))
                .fields.get("perf_data");
        assertTrue(perf, perf.contains("|offline|1|2|3|4"));
        Thread.sleep(300);
        assertFalse(Env.store().hasData("sendQueuesys"));
    }

    @Test
    public void refusedUploadStaysQueuedUntilANetworkChange() throws Exception {
        Application app = Env.session();
        // Every path is refused, yet the request is still logged, so next() returns once the
        // upload has been tried.
        Env.server.refusing = "/";
        Env.next("/ct/custom", () -> CloudytraceStatisticsProcessor.setCustomData("pay", "done", "refused", false, true));
        for (int i = 0; i < 100 && !Env.store().hasData("sendQueuecus"); i++) {
            Thread.sleep(100);
        }
        assertTrue(Env.store().hasData("sendQueuecus"));

        Env.server.refusing = null;
        String custom = Env.next("/ct/custom",
                () -> {
                    // The CONNECTIVITY_ACTION broadcast, delivered while the looper idles 3 s, is
                    // what prompts the resend of the queued row.
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                }).fields.get("custom_data");
        assertTrue(custom, custom.endsWith("|pay|done|refused"));
        // The row is removed after the upload succeeds, so the check waits briefly.
        Thread.sleep(300);
        assertFalse(Env.store().hasData("sendQueuecus"));
        Env.leave(app);
    }
}
