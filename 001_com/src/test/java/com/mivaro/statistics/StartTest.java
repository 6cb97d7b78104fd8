/*
 * Checks that start sends sys_data to the settings endpoint, reports code 0 to the listener, and
 * stores the returned setting and device values. It also checks that SystemInfo.getChannel falls
 * back to an empty string when the app's metadata lacks the channel key.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.mivaro.statistics.device.SystemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start stores device info and exchanges sys data for settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Listener codes in arrival order. It is synchronized because callbacks add to it from other
     * threads.
     */
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

    @Test
    public void startStoresDeviceInfoAndFetchesSettings() throws Exception {
        Application app = Env.prepare();
        Env.startListening(app, true, codes);

        String sys = Env.await("/ct/setting", 1).fields.get("sys_data");
        // sys_data starts with the app key, and its next field must be "1.2.0".
        assertTrue(sys, sys.startsWith("key-1|1.2.0|"));
        Env.awaitSize(codes, 1);
        // Code 0 is what the listener hears when the fetched setting was stored.
        assertEquals(Integer.valueOf(0), codes.get(0));
        assertTrue(Env.store().getValue("setting").contains("\"settingKey\":\"stub-setting-1\""));
        assertEquals("robolectricrobolectric", Env.store().getValue("model"));
        assertEquals("ch-7", Env.store().getValue("channel"));
        // The reader answers from the setting just stored, so it returns the stub's key.
        assertEquals("stub-setting-1", CloudytraceStatisticsProcessor.getCustomSampling());
    }

    @Test
    public void metaDataWithoutTheChannelKeyGivesAnEmptyChannel() throws Exception {
        Application app = Env.prepare();
        // Replaces the app's metadata with an empty Bundle, so the channel key is missing rather
        // than the whole Bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        // With no key, getChannel returns "" rather than null.
        assertEquals("", SystemInfo.getChannel(app));
    }
}
