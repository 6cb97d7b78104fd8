/*
 * Verifies that collectAll in the server setting overrides the URL whitelist: a URL matching a
 * rule with rate 0 is still recorded after a single request.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;

import com.mivaro.statistics.tools.SNInstrumentation;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With collect-all, every URL is collected, whatever the whitelist's rates. */
@RunWith(RobolectricTestRunner.class)
public class CollectAllTest {

    @Test
    public void collectAllKeepsEveryUrl() throws Exception {
        Env.prepare();
        // Served before the session starts so the setting is in place when the request runs;
        // without collectAll, the 0 rate for /black/ paths would drop this URL.
        Env.answer("setting.json", "{\"collectAll\":true,\"collectionStrategy\":1,\"urlWhiteList\":{\".*/black/.*\":0}}");
        Env.session();
        Env.read((HttpURLConnection) SNInstrumentation.openConnection(new URL("http://api.stats.example/black/b")));
        assertEquals(1, SNInstrumentation.mHttpInfoList.size());
    }
}
