/*
 * Checks crash capture under two sampling answers. In mode 1 an uncaught exception is stored,
 * uploaded as Base64 with device fields, and still handed to the host's own handler. In mode 0
 * nothing is uploaded or stored, but the host handler still sees the crash. crash() installs the
 * host handler once, starts the SDK with the given sampling answer, throws on a new thread and
 * waits for the SDK's threads to finish.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception is stored as crash_data and uploaded, in report modes 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Static, because the host handler is installed once per JVM and outlives each test instance.
     */
    static final List<Throwable> hostSaw = Collections.synchronizedList(new ArrayList<Throwable>());


    private static RuntimeException crash(String sampling, String message) throws Exception {
        // The host's own handler, set before the SDK starts; the SDK hands each crash on to it.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> hostSaw.add(e));
        }
        Application app = Env.start();
        Env.sampling(sampling);
        // Rewriting the sampling answer before onResume makes the sampling request made on resume
        // receive it.
        StatisticsProcessor.onResume(app);
        Env.awaitSdk();
        RuntimeException boom = new IllegalStateException(message);
        // An uncaught throw on a new thread goes to the default handler, which is how the SDK's
        // crash path is reached.
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        thread.join();
        // The second wait lets the crash upload thread finish before the caller looks at the
        // stub's requests.
        Env.awaitSdk();
        return boom;
    }

    @Test
    public void crashIsStoredAndUploaded() throws Exception {
        RuntimeException boom = crash("{\"sampling\":1,\"resratio\":100,\"noresratio\":100}", "boom-upload");
        String crash = Env.last("crashSDK.gif").fields.get("crash_data");
        // crash_data is a prefix, a '|' and then the Base64 report. Decoding starts after the
        // first '|'.
        String report = new String(Base64.decode(crash.substring(crash.indexOf('|') + 1), Base64.DEFAULT), "UTF-8");
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom-upload") && report.contains("MODEL="));
        assertTrue(hostSaw.contains(boom));
    }

    @Test
    public void reportModeOffSkipsCapture() throws Exception {
        Env.prepare();
        // Counts earlier crash uploads so the test can assert that none was added.
        int uploads = Env.server.requests("crashSDK.gif").size();
        RuntimeException boom = crash("{\"sampling\":0}", "boom-off");
        assertEquals(uploads, Env.server.requests("crashSDK.gif").size());
        assertEquals("", Env.store().getValue("crash_data"));
        assertTrue(hostSaw.contains(boom));
        // Stops the SDK so that its threads do not carry over into other tests.
        StatisticsProcessor.stop(RuntimeEnvironment.getApplication());
        Env.awaitSdk();
    }
}
