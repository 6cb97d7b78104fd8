/*
 * Checks what start puts in the config store: the key and channel from the builder, plus device
 * values as Robolectric reports them. It also checks that a null app key makes start throw a
 * RuntimeException with a fixed message.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.mivaro.statistics.tools.ConfigStore;
import com.mivaro.statistics.tools.StatisticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startStoresDeviceInfo() throws Exception {
        Application app = Env.prepare();
        StatisticsProcessor.setAppKey("key-1").setChannel("ch-7").enableLocation(false).start(app);

        // No wait is taken before these reads, so the test expects start to have written these
        // values by the time it returns.
        ConfigStore store = StatisticsManager.getInstance().getStore();
        assertEquals("key-1", store.getValue("appKey"));
        assertEquals("ch-7", store.getValue("channel"));
        assertEquals("9774d56d682e549c", store.getValue("androidID"));
        assertEquals("robolectric", store.getValue("factory"));
        assertEquals("320x470", store.getValue("resolution"));
    }

    @Test
    public void nullAppKeyThrows() throws Exception {
        Application app = Env.prepare();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> StatisticsProcessor.setAppKey(null).start(app));
        assertEquals("appkey can not be empty!!", e.getMessage());
    }
}
