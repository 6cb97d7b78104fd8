/*
 * Opens a hooked connection to a port where nothing listens, waits for the failure to appear in
 * mEHttpInfoList, then flushes and checks the httpError record. The record is split on bars with
 * empty fields kept, so positions hold. The URL is at index 1, and the DNS, traceroute and ping
 * outputs are at 19 to 21.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.mivaro.statistics.tools.SNInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed request is checked (DNS, traceroute, ping) and sent with the results. */
@RunWith(RobolectricTestRunner.class)
public class NetCheckTest {

    @Test
    public void failedRequestCarriesNetCheckValues() throws Exception {
        Application app = Env.session();
        HttpURLConnection connection = (HttpURLConnection) SNInstrumentation.openConnection(new URL("http://127.0.0.1:1/down"));
        try {
            connection.getInputStream();
            fail("nothing listens on port 1");
        } catch (IOException expected) {
            // recorded, and handed to a net-check task
        }
        // Up to 600 polls of 100 ms, about 60 s, longer than the other waits.
        for (int i = 0; i < 600 && SNInstrumentation.mEHttpInfoList.isEmpty(); i++) {
            Thread.sleep(100);
        }
        String errors = Env.nextWith("/ct/httpError", "http_error_data", "127.0.0.1:1/down", () -> Env.leave(app))
                .fields.get("http_error_data");
        // The -1 limit keeps trailing empty strings, so the indices stay valid when later fields
        // are blank.
        String[] fields = errors.split("\\|", -1);
        assertTrue(errors, fields[1].equals("http://127.0.0.1:1/down") && !fields[12].isEmpty());
        assertTrue(errors, fields[19].contains("127.0.0.1 A"));
        assertTrue(errors, fields[20].contains("127.0.0.1"));
        assertTrue(errors, fields[21].contains("PING 127.0.0.1"));
    }
}
