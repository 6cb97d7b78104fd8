/*
 * Checks that a second start with ratio updates turned off keeps the stored setting, even after
 * the stub starts sending a different one. The listener must report code 1 for that start. The
 * first start stores the stub's setting, and leaving the app ends that session before the stub's
 * answer is changed.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With setIsUpdateRatio(false) the stored setting stays, and the listener hears code 1. */
@RunWith(RobolectricTestRunner.class)
public class SettingKeptTest {
    /**
     * Holds listener codes in the order they arrive. It is synchronized because callbacks add to
     * it while the test thread reads it.
     */
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

    @Test
    public void storedSettingIsKeptWithoutRatioUpdate() throws Exception {
        Application app = Env.prepare();
        Env.startListening(app, true, codes);
        Env.awaitSize(codes, 1);
        // Waiting for the monitor upload makes sure the first session has fully ended before the
        // second start.
        Env.leave(app);
        Env.await("/ct/monitor", 1);
        // From now on the stub sends a different settingKey, so a saved answer would be visible in
        // the store.
        Env.answer("setting.json", "{\"settingKey\":\"stub-setting-2\"}");

        Env.startListening(app, false, codes);
        // The second settings request has to reach the stub before the kept setting can be
        // checked.
        Env.await("/ct/setting", 2);
        Env.awaitSize(codes, 2);
        assertEquals(Integer.valueOf(1), codes.get(1));
        // The store still holds the first key, so the answer fetched on the second start was not
        // saved.
        assertTrue(Env.store().getValue("setting").contains("\"settingKey\":\"stub-setting-1\""));
    }
}
