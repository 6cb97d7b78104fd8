/*
 * Checks that facade calls made before any setAppKey are harmless: void calls return without
 * throwing and query calls give null or false.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Before setAppKey every facade method does nothing and answers null or false. */
@RunWith(RobolectricTestRunner.class)
public class BeforeStartTest {

    @Test
    public void facadeBeforeSetAppKey() {
        CloudytraceStatisticsProcessor.onResume(RuntimeEnvironment.getApplication());
        CloudytraceStatisticsProcessor.setPerfData("1", "2", "3", "4", "5");
        assertNull(CloudytraceStatisticsProcessor.getCustomSampling());
        assertNull(CloudytraceStatisticsProcessor.moduleStart("m", "http://a.example/"));
        assertFalse(CloudytraceStatisticsProcessor.isLogFileSampling(true));
        // Even with a null argument and a real-looking path, the upload answers false rather than
        // throwing.
        assertFalse(CloudytraceStatisticsProcessor.uploadLogFile("/tmp", null, false, true, false));
    }
}
