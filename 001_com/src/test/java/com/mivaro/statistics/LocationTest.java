/*
 * Starts the SDK with location lookup on and waits until the lookup result is saved in the local
 * store. It then compares the stored province and city with the stub's answer and counts requests
 * to the first service.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IP location lookup. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Idles the main looper each round, up to 200 rounds of 100 ms, and returns without failing on
     * timeout. LocationFallbackTest shares it, and the callers' assertions report a miss.
     */
    static void awaitStored(String key, String value) throws InterruptedException {
        for (int i = 0; i < 200 && !value.equals(Env.store().getValue(key)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Goes through prepare() rather than start(), since start() turns location off.
     */
    static void locate() throws Exception {
        Application app = Env.prepare();
        CloudytraceStatisticsProcessor.setAppKey("key-1").enableLocation(true).enableNativeCrash(false).start(app);
    }

    @Test
    public void locationIsStored() throws Exception {
        locate();
        awaitStored("locationCode", "1");
        assertEquals("江苏", Env.store().getValue("province"));
        assertEquals("南京市", Env.store().getValue("city"));
        assertEquals(1, Env.server.requests("/app/ip.do").size());
    }
}
