/*
 * Calls uploadLogFile on folders under the app's files directory and checks both the stub server's
 * record of the zip and the callback codes, collected in order. A good folder gives a zip holding
 * the log and packageInfo.json, codes 1 then 0, and removal of the folder and its queue row.
 * Missing, empty and oversized folders each give one error code. The last test serializes a map
 * whose key is not a string.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mivaro.statistics.device.JsonSerializer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** A log folder is zipped, queued and uploaded, and the listener hears each result. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    /**
     * Synchronized because the callback may add while awaitSize and the assertions read. JUnit
     * makes a new instance per test, so each test starts empty.
     */
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

    private void upload(File dir) {
        CloudytraceStatisticsProcessor.uploadLogFile(dir.getPath(), new HashMap<String, Object>(), false, true, true,
                code -> codes.add(code));
    }

    @Test
    public void logFolderIsZippedAndUploaded() throws Exception {
        Application app = Env.session();
        File dir = new File(app.getFilesDir(), "logs/today");
        dir.mkdirs();
        Files.write(new File(dir, "app.log").toPath(), "started\n".getBytes(StandardCharsets.UTF_8));

        StubServer.Request request = Env.next("/ct/logFile", () -> upload(dir));
        assertTrue(request.zipEntries.containsAll(Arrays.asList("app.log", "packageInfo.json")));
        Env.awaitSize(codes, 2);
        assertEquals(Arrays.asList(1, 0), codes);
        assertFalse(dir.exists());
        // The queue row is deleted once the upload succeeds.
        assertFalse(Env.store().hasData("sendQueueLogFile"));
    }

    @Test
    public void listenerCodesForBadFolders() throws Exception {
        Application app = Env.session();
        File missing = new File(app.getFilesDir(), "logs/missing");
        upload(missing);
        File empty = new File(app.getFilesDir(), "logs/empty");
        empty.mkdirs();
        // Waiting for each code before the next call keeps the list in call order: missing, empty,
        // then oversized.
        Env.awaitSize(codes, 1);
        upload(empty);
        File big = new File(app.getFilesDir(), "logs/big");
        big.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(big, "huge.log"), "rw")) {
            // setLength makes an 11 MiB file without writing data, enough to get code 103.
            file.setLength(11L * 1024 * 1024);
        }
        Env.awaitSize(codes, 2);
        upload(big);
        Env.awaitSize(codes, 3);
        assertEquals(Arrays.asList(102, 101, 103), codes);
        // Each error is written to the SDK's own log, which is uploaded within a minute.
        StubServer.Request sdkLog = Env.next("/ct/logFile",
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)));
        assertTrue(sdkLog.zipEntries.toString(), sdkLog.zipEntries.contains("SDKLog.log"));
    }

    @Test
    public void mapsOfAnyKindAndKeySerialize() {
        // A TreeMap with an Integer key serializes with the key as a JSON string.
        assertEquals("{\"1\":\"a\"}", JsonSerializer.toJson(new TreeMap<Integer, String>(Collections.singletonMap(1, "a"))));
    }
}
