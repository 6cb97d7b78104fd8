/*
 * Leaves an ANR trace at the system trace path and a native crash report in the SDK's native
 * directory. Resume must then upload the crash report Base64-encoded and delete the file. The
 * flush on leave must upload the ANR trace, keyed by the time from the trace's header line written
 * as digits with milliseconds appended.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.mivaro.statistics.funtion.NativeCrashHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ANR traces and native crash reports that the device left are uploaded. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {

    @Test
    public void anrAndNativeCrashFilesAreUploaded() throws Exception {
        Application app = Env.start();
        File anr = new File("/data/anr/traces.txt");
        anr.getParentFile().mkdirs();
        Files.write(anr.toPath(), ("----- pid 4242 at 2026-12-16 09:30:00 -----\nCmd line: " + app.getPackageName()
                + "\n\"main\" prio=5 tid=1 Blocked\n----- end 4242 -----\n").getBytes(StandardCharsets.UTF_8));
        // The directory comes from NativeCrashHandler itself, so the test puts the report exactly
        // where the SDK scans.
        File nativeDir = new File(NativeCrashHandler.getNativeDirectoryName(app));
        nativeDir.mkdirs();
        File report = new File(nativeDir, "crash-1.txt");
        Files.write(report.toPath(), "signal 11 (SIGSEGV)".getBytes(StandardCharsets.UTF_8));

        String crash = Env.next("/ct/crash", () -> CloudytraceStatisticsProcessor.onResume(app)).fields.get("crash_data");
        // The crash field is a prefix, a bar, then the Base64 of the report file. Decoding it must
        // give back the file's bytes.
        String text = new String(Base64.decode(crash.substring(crash.indexOf('|') + 1), Base64.DEFAULT), "UTF-8");
        assertTrue(text, text.equals("signal 11 (SIGSEGV)"));
        // Deletion follows the upload, so the check waits briefly before looking.
        Thread.sleep(300);
        assertFalse(report.exists());

        String anrData = Env.nextWith("/ct/anr", "anr_data", "20261216093000000|", () -> Env.leave(app)).fields.get("anr_data");
        assertTrue(anrData, anrData.startsWith("20261216093000000|"));
        // Removed so the trace doesn't carry into later tests in the same JVM.
        anr.delete();
    }
}
