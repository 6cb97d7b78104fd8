/*
 * Starts the SDK with location turned on and waits for its background work. It then checks that
 * the location endpoint was called with GET and that province, city and a 200 location code were
 * stored in the config store.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location lookup started by enableLocation(true). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void locationAnswerIsStored() throws Exception {
        Application app = Env.prepare();
        StatisticsProcessor.setAppKey("key-1").enableLocation(true).start(app);
        Env.awaitSdk();

        assertEquals("GET", Env.last("/iplocation").method);
        assertEquals("江苏", Env.store().getValue("province"));
        assertEquals("南京", Env.store().getValue("city"));
        assertEquals("200", Env.store().getValue("locationcode"));
    }
}
