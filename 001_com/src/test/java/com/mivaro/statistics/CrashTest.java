/*
 * Tests the crash path. An exception thrown on a worker thread is uploaded as crash_data holding
 * the exception class, the thread name, a Base64 report and the Base64 user log; the user log is
 * then emptied, and the exception still reaches the handler installed before the SDK. A second
 * test checks that the user log keeps only the newest 1000 lines, and a third that turning crash
 * collection off uploads and stores nothing.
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

/** An uncaught exception is uploaded with the CloudytraceLog lines and handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Synchronized because the handler adds from the crashing worker thread while the test reads
     * from its own thread.
     */
    static final List<Throwable> hostSaw = Collections.synchronizedList(new ArrayList<Throwable>());

    static {
        // The host's own handler, set before the SDK starts; the SDK hands each crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> hostSaw.add(e));
    }

    /**
     * Returns the thrown exception so callers can check that the same object reached the host
     * handler. join returns only after the worker dies, and the uncaught handler runs on that
     * thread before it ends.
     */
    static RuntimeException crashWorker(String message) throws InterruptedException {
        RuntimeException boom = new IllegalStateException(message);
        Thread worker = new Thread(() -> {
            throw boom;
        }, "cart-worker");
        worker.start();
        worker.join();
        return boom;
    }

    @Test
    public void crashIsUploadedWithTheUserLog() throws Exception {
        Env.session();
        CloudytraceLog.e("Cart", "checkout failed");
        RuntimeException[] boom = new RuntimeException[1];
        String crash = Env.next("/ct/crash", () -> {
            try {
                boom[0] = crashWorker("cart worker failed");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }).fields.get("crash_data");

        // -1 keeps trailing empty fields, so the last element is always the user log.
        String[] fields = crash.split("\\|", -1);
        assertEquals("java.lang.IllegalStateException", fields[1]);
        assertEquals("cart-worker", fields[3]);
        // Field 5 must contain "@" and be the ending of field 4.
        assertTrue(fields[5], fields[5].contains("@") && fields[4].endsWith(fields[5]));
        String report = new String(Base64.decode(fields[2], Base64.DEFAULT), "UTF-8");
        assertTrue(report, report.contains("IllegalStateException: cart worker failed") && report.contains("MODEL="));
        String userLog = new String(Base64.decode(fields[fields.length - 1], Base64.DEFAULT), "UTF-8");
        // One user-log line: two leading tokens, a token with a number in parentheses, then
        // level/tag and the message.
        assertTrue(userLog, userLog.matches("\\S+ \\S+\\(\\d+\\) E/Cart checkout failed"));
        assertTrue(CloudytraceLog.getUserLog().isEmpty());
        assertTrue(hostSaw.contains(boom[0]));
    }

    @Test
    public void userLogKeepsTheLatestThousandLines() {
        for (int i = 0; i < 1005; i++) {
            // 1005 lines are written, so the 5 oldest must be dropped.
            CloudytraceLog.d("Loop", "line " + i);
        }
        assertEquals(1000, CloudytraceLog.getUserLog().size());
        assertTrue(CloudytraceLog.getUserLog().peek().endsWith("D/Loop line 5"));
        // The log is shared state, so it is cleared to keep later tests starting empty.
        CloudytraceLog.getUserLog().clear();
    }

    @Test
    public void crashCollectionOff() throws Exception {
        Application app = Env.prepare();
        CloudytraceStatisticsProcessor.setAppKey("key-1").enableLocation(false).enableNativeCrash(false)
                .enableCrash(false).start(app);
        int uploads = Env.server.requests("/ct/crash").size();
        crashWorker("not collected");
        Thread.sleep(500);
        assertEquals(uploads, Env.server.requests("/ct/crash").size());
        // An empty stored crash_data shows nothing was kept for a later upload either.
        assertEquals("", Env.store().getValue("crash_data"));
        // The builder is shared: later starts in this class collect again.
        CloudytraceStatisticsProcessor.setAppKey("key-1").enableCrash(true);
    }
}
