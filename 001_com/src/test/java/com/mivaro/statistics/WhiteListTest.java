/*
 * Checks that with collectAll off, each URL is kept or dropped by its whitelist rate. A URL
 * matching a rate-100 pattern is recorded, and one matching a rate-0 pattern is not. The stub's
 * answer must be set before the session starts, so that the session's settings fetch picks it up.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaro.statistics.tools.SNInstrumentation;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without collect-all, a whitelisted URL is sampled at its own rate. */
@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

    @Test
    public void whitelistRatesDecide() throws Exception {
        Env.prepare();
        // The two patterns get rates 100 and 0, the two extremes, so the result does not depend on
        // chance.
        Env.answer("setting.json", "{\"collectAll\":false,\"collectionStrategy\":1,"
                + "\"urlWhiteList\":{\".*/white/.*\":100,\".*/black/.*\":0}}");
        Env.session();
        for (String path : new String[] {"/white/a", "/black/a"}) {
            Env.read((HttpURLConnection) SNInstrumentation.openConnection(new URL("http://api.stats.example" + path)));
        }
        // Only one record is left, because the URL with rate 0 was dropped.
        assertEquals(1, SNInstrumentation.mHttpInfoList.size());
        assertTrue(SNInstrumentation.mHttpInfoList.get(0).getRequestHostUrl().endsWith("/white/a"));
    }
}
