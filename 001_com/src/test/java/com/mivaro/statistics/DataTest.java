/*
 * Drives each recording call of CloudytraceStatisticsProcessor in a fresh session and reads the
 * matching field from the stub server's request log. Perf data goes to /ct/monitor, custom data to
 * /ct/custom, launch time to /ct/acs and module time to /ct/fst. Uploads tied to a flush are
 * awaited with Env.nextWith after Env.leave, because one flush may send two uploads of a kind in
 * either order.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.statistics.agent.outenum.ModuleDataType;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Perf, custom, launch-time and module-time data reach their uploads. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void perfDataGoesWithTheMonitorUpload() throws Exception {
        Application app = Env.session();
        CloudytraceStatisticsProcessor.setPerfData("list", "-67", "320", "512", "20480");
        // The monitor upload comes with the flush that leave triggers. The perf record ends with
        // the name followed by the four values in call order.
        String perf = Env.nextWith("/ct/monitor", "perf_data", "|list|", () -> Env.leave(app)).fields.get("perf_data");
        assertTrue(perf, perf.endsWith("|list|-67|320|512|20480"));
    }

    @Test
    public void customDataWaitsUnlessSentImmediately() throws Exception {
        Application app = Env.session();
        // Baseline count, so the later comparison sees only uploads this test caused.
        int uploads = Env.server.requests("/ct/custom").size();
        CloudytraceStatisticsProcessor.setCustomData("cart", "add", "sku-1");
        HashMap<String, Object> order = new HashMap<String, Object>();
        order.put("count", 2);
        CloudytraceStatisticsProcessor.setCustomData("cart", "checkout", order, false);
        // Gives any upload that wrongly went out at once time to arrive before the count is
        // compared.
        Thread.sleep(300);
        assertEquals(uploads, Env.server.requests("/ct/custom").size());
        String custom = Env.next("/ct/custom",
                () -> CloudytraceStatisticsProcessor.setCustomData("pay", "done", 12.5, false, true)).fields.get("custom_data");
        // Entries are joined with #@#, and a map value is written key:value:D, so the count of 2
        // shows as count:2:D. The immediate call flushes the two waiting entries with its own
        // entry last.
        assertTrue(custom, custom.contains("|cart|add|sku-1#@#") && custom.contains("|cart|checkout|count:2:D#@#")
                && custom.endsWith("|pay|done|12.5"));
        Env.leave(app);
    }

    @Test
    public void launchTimeClampsAndDefaults() throws Exception {
        Application app = Env.session();
        // A null first argument and a negative time. The record shows the time clamped to 0 and
        // icon in the last field.
        CloudytraceStatisticsProcessor.setAppLaunchTimeData(null, "Main", -5);
        String acs = Env.nextWith("/ct/acs", "acs_data", "|Main|", () -> Env.leave(app)).fields.get("acs_data");
        assertTrue(acs, acs.endsWith("|Main|0|icon"));
    }

    @Test
    public void finishedModulesAreSentOnce() throws Exception {
        Application app = Env.session();
        String id = CloudytraceStatisticsProcessor.moduleStart("goods", "http://api.stats.example/goods");
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.httpStart, id);
        // An unknown id and a repeated end must add no records, so the check below finds one goods
        // record and no #@# separator.
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.moduleEnd, "unknown-id");
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.moduleEnd, id);
        CloudytraceStatisticsProcessor.setModuleInitTimeData(ModuleDataType.moduleEnd, id);
        String fst = Env.nextWith("/ct/fst", "fst_data", "goods|", () -> Env.leave(app)).fields.get("fst_data");
        assertTrue(fst, fst.startsWith("goods|") && !fst.contains("#@#"));

        // A second resume and flush must send no further fst upload and leave no fst row queued.
        int sent = Env.server.requests("/ct/fst").size();
        CloudytraceStatisticsProcessor.onResume(app);
        assertNotNull(Env.next("/ct/monitor", () -> Env.leave(app)));
        Thread.sleep(300);
        assertEquals(sent, Env.server.requests("/ct/fst").size());
        assertFalse(Env.store().hasData("sendQueueFst"));
    }
}
