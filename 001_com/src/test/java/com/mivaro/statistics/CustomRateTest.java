/*
 * Checks that with customSampleRate 0 in the served settings, custom data sent with sampling on is
 * dropped. Data sent with sampling skipped and sent at once still uploads, and it arrives alone.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A custom sample rate of 0 drops custom data unless the caller asks to skip sampling. */
@RunWith(RobolectricTestRunner.class)
public class CustomRateTest {

    @Test
    public void rateZeroDropsUnsampledData() throws Exception {
        Env.prepare();
        // Must come after prepare(), which creates the config directory this answer file is
        // written into, and before session() fetches the settings.
        Env.answer("setting.json", "{\"samplingSwitch\":1,\"customSampleRate\":0}");
        Application app = Env.session();
        CloudytraceStatisticsProcessor.setCustomData("cart", "add", "dropped", false, false);
        String custom = Env.next("/ct/custom",
                () -> CloudytraceStatisticsProcessor.setCustomData("cart", "add", "kept", true, true)).fields.get("custom_data");
        // A single entry after splitting on #@# shows the dropped entry never joined the queue.
        assertEquals(1, custom.split("#@#").length);
        assertEquals("kept", custom.substring(custom.lastIndexOf('|') + 1));
        Env.leave(app);
    }
}
