/*
 * Checks that perf and custom data given to the facade reach their uploads when the SDK stops. It
 * also checks that a business-data upload without type data still sends its sys data.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.statistics.net.DataUploader;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Perf and custom data reach their uploads. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void perfAndCustomDataAreUploaded() throws Exception {
        Application app = Env.start();
        StatisticsProcessor.onResume(app);
        // The five values appear in the perf record in the order given, after its leading fields.
        StatisticsProcessor.setPerfData("100", "http://shop.example/list", "250", "200", "2048");
        StatisticsProcessor.setCustomData("cart", "add", "sku-1");
        HashMap<String, Object> extra = new HashMap<String, Object>();
        extra.put("count", 3);
        // Map values are written as key:value followed by ':', so count 3 becomes "count:3:".
        StatisticsProcessor.setCustomData("cart", "map", extra);
        // Stopping flushes the collected data, and awaitSdk waits for the upload threads to end.
        StatisticsProcessor.stop(app);
        Env.awaitSdk();

        String perf = Env.last("perfSDK.gif").fields.get("perf_data");
        assertTrue(perf, perf.endsWith("|100|http://shop.example/list|250|200|2048"));
        String custom = Env.last("customSDK.gif").fields.get("custom_data");
        assertTrue(custom, custom.contains("|cart|add|sku-1") && custom.contains("|cart|map|count:3:"));
    }

    @Test
    public void businessDataWithoutTypeDataIsSent() throws Exception {
        Application app = Env.prepare();
        // Passing null type data must not stop the request; only sysdata is checked.
        new DataUploader(app).sendBusinessData("sys-1", null, "1");
        assertEquals("sys-1", Env.last("phoneSDK.gif").fields.get("sysdata"));
    }
}
