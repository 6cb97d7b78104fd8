/*
 * Refuses the first location service's path on the stub server. The lookup must fall back to the
 * second service, store locationCode 2 with the same province, and make exactly one request to the
 * second path.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the first location service fails, the second one answers. */
@RunWith(RobolectricTestRunner.class)
public class LocationFallbackTest {

    @Test
    public void secondServiceAnswersWhenTheFirstFails() throws Exception {
        Env.prepare();
        Env.server.refusing = "/app/ip.do";
        LocationTest.locate();
        LocationTest.awaitStored("locationCode", "2");
        assertEquals("江苏", Env.store().getValue("province"));
        assertEquals(1, Env.server.requests("/iplookup/iplookup.php").size());
        // Reset because the server is shared by later tests in this JVM.
        Env.server.refusing = null;
    }
}
