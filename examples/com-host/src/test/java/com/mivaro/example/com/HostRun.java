package com.mivaro.example.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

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
        ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
        settle();
        screen.get().shop();
        settle();
        // The user leaves for the launcher: the app's process drops to the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
    }

    /** Lets the SDK's background uploads finish, then runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
