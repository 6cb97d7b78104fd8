/*
 * Runs HostActivity once under Robolectric through creation, shopping and loading, a crash on an
 * app thread, a return and an exit, waiting for the SDK's threads after each phase. The crash
 * handler, pid, ANDROID_ID and phone-state permission are all set before buildActivity, so
 * onCreate already sees them. The test asserts nothing; it only drives the app.
 */
package com.mivaro.example.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/**
 * Runs the host app under Robolectric: the user grants the permissions, opens the screen and
 * leaves it. Run it beside the stub server (README), which prints what the SDK sent.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's own crash handler, which the SDK hands each crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("host: crash on " + thread.getName() + ": " + e));
        // A device has a real pid and an ANDROID_ID; Robolectric's are 0 and empty.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() takes the Activity through create, start, resume and visible, so onCreate and
        // onResume have both run when it returns.
        ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
        awaitSdkThreads();
        screen.get().shop();
        screen.get().load();
        screen.pause().resume();
        // A bug in the app: an uncaught exception on one of its threads.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("host worker failed");
        }, "host-worker");
        worker.start();
        // The default handler runs on the dying worker before it ends, so once join returns the
        // crash has already been handled.
        worker.join();
        awaitSdkThreads();
        // The user comes back, then leaves for the launcher and closes the screen.
        screen.resume().pause();
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
        // Makes the launcher the only running task, so a running-tasks query during stop sees the
        // app as no longer in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(launcher));
        screen.stop().destroy();
        awaitSdkThreads();
    }

    /** Waits for the SDK's own threads (uploads, location lookup, monitor) to end. */
    static void awaitSdkThreads() throws InterruptedException {
        // getAllStackTraces gives a snapshot of live threads, so a thread started after the loop
        // begins is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches on the thread's own class, so only Thread subclasses under
            // com.mivaro.statistics count; a plain Thread running an SDK Runnable is not waited
            // for.
            if (thread.getClass().getName().startsWith("com.mivaro.statistics")
                    && !thread.getClass().getSimpleName().equals("MonitorThread")) {
                // Waits at most 30 seconds per thread, so a stuck thread slows the run rather than
                // hanging it; a timeout goes unreported.
                thread.join(30000);
            }
        }
    }
}
