/*
 * Drives the example app end to end in one Robolectric test. It writes device files, creates and
 * shows HostActivity, then calls each of its exercise methods in turn with settle between them,
 * and finally sends the app to the background. settle gives the SDK's background threads time to
 * work and then runs the main looper, so each step's posted work finishes before the next begins.
 * Nothing is asserted; the run shows itself through console prints and the requests the server
 * receives.
 */
package com.mivaro.example.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.mivaro.statistics.CloudytraceLogFileUploadListener;
import com.mivaro.statistics.funtion.NativeCrashHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the 001 host app under Robolectric: the app starts the SDK, the user opens the screen,
 * then leaves it for the launcher. Run it beside the stub server (README), which prints what the
 * SDK sent.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the screen is set up, so they are in place before its onResume reaches
        // the SDK.
        deviceFiles(app);
        // setup runs create, start and resume, so HostActivity.onResume has reported to the SDK
        // before shop is called.
        ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
        settle();
        screen.get().shop();
        settle();
        // okhttp 3.2 reads the TLS trust manager out of the platform's socket factory, which it
        // can't do for Robolectric's Conscrypt: the device here uses the JDK's TLS provider.
        java.security.Security.removeProvider("Conscrypt");
        screen.get().load();
        settle();
        screen.get().work();
        settle();
        // No page runs JavaScript here: the run plays the page's part, calling the clients and
        // the bridge with what the injected scripts send (checked under Node.js).
        HostActivity host = screen.get();
        android.webkit.WebView page = host.openPages()[0];
        // onPageFinished and onReceivedTitle are called by hand, with the page object and URL that
        // openPages loaded.
        host.pageClient.onPageFinished(page, "http://api.stats.example/page.html");
        host.pageChrome.onReceivedTitle(page, "Shop");
        for (com.mivaro.statistics.tools.SNJavaScriptBridge bridge
                : new com.mivaro.statistics.tools.SNJavaScriptBridge[] {host.pageClient.getBridge(), host.ucPageClient.getBridge()}) {
            // Both bridges get the same pushes for one page id: page timing, one resource, one
            // ajax call with a 404 status, a script error, and last onSaveResult.
            bridge.onPushPageData("page-1", "http://api.stats.example/page.html", "1000,2,5,12,10,100,200");
            bridge.onPushResData("page-1", "http://api.stats.example/page.html", "http://api.stats.example/app.js,script,12,300");
            bridge.onPushAjaxData("page-1", "http://api.stats.example/page.html", "/api/list,GET,404,7", true);
            bridge.onCollectJsError("page-1", "app.js", "boom", "3", "7", "http://api.stats.example/page.html", "at f");
            bridge.onSaveResult("page-1");
        }
        com.mivaro.statistics.tools.SNInstrumentation.quitWebView(page);
        settle();
        // crash returns only after its worker thread has died, so settle then covers whatever that
        // crash set off.
        screen.get().crash();
        settle();
        screen.get().sendLogs(new CloudytraceLogFileUploadListener() {
            @Override
            public void getUploadLogFileResult(int code) {
                System.out.println("host: log upload result " + code);
            }
        });
        settle();
        // The user leaves for the launcher: the app's process drops to the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // With the shadow's process list holding only this app at cached importance, a foreground
        // check through ActivityManager during pause and stop reports the app as backgrounded.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        screen.pause().stop();
        // idleFor moves the main looper's clock two seconds ahead, so delayed tasks posted by
        // pause and stop run before the last settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
    }

    /**
     * What the device left behind: an ANR trace of this app where the system writes it, and a
     * native crash report where the SDK's native handler writes them. Runs are root.
     */
    static void deviceFiles(Application app) throws IOException {
        // The trace names this app's package on its Cmd line and shows the main thread blocked in
        // HostActivity.onResume.
        File anr = new File("/data/anr/traces.txt");
        anr.getParentFile().mkdirs();
        Files.write(anr.toPath(), ("----- pid 4242 at 2026-12-16 09:30:00 -----\n"
                + "Cmd line: " + app.getPackageName() + "\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at com.mivaro.example.com.HostActivity.onResume\n"
                + "----- end 4242 -----\n").getBytes(StandardCharsets.UTF_8));
        // The same directory that NativeCrashHandler reports for this app, created first because
        // Files.write does not create parents.
        File nativeDir = new File(NativeCrashHandler.getNativeDirectoryName(app));
        nativeDir.mkdirs();
        Files.write(new File(nativeDir, "crash-1.txt").toPath(),
                "signal 11 (SIGSEGV) in libhost.so\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the SDK's background uploads finish, then runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        // The sleep comes first so background threads can finish and post back; idle then runs
        // everything queued on the main looper, those posts included.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
