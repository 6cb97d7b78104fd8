/*
 * Stands in for a device and the back end in the tests. A stub server on port 80 answers the SDK's
 * requests from files in a temporary config directory, which the tests rewrite to change the
 * answers. Helpers give Robolectric a pid, an ANDROID_ID and a granted permission, fake network
 * state and a background task, and wait for SDK threads. stubServer runs once per JVM, and every
 * entry point calls it first so that config exists before sampling writes to it.
 */
package com.mivaro.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.mivaro.statistics.tools.ConfigStore;
import com.mivaro.statistics.tools.StatisticsManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import stubs.StubServer;

/** The device and the servers that the tests stand in for. */
final class Env {
    private Env() {
    }

    /**
     * Shared by all tests in the JVM. It is null until stubServer first runs.
     */
    static StubServer server;
    /**
     * The directory the stub reads its answers from, so writing files here changes what it
     * returns.
     */
    static Path config;

    /**
     * Starts the stub server on port 80, where the hosts file sends every host the SDK names, once
     * a JVM (a test class); it answers the sampling request with report mode 1 and full rates.
     */
    private static synchronized void stubServer() throws IOException {
        if (server == null) {
            config = Files.createTempDirectory("stub-config");
            // The default sampling answer is written before the server starts, so the first
            // request already gets it.
            sampling("{\"sampling\":1,\"resratio\":100,\"noresratio\":100}");
            // Maps the loopback address to a location for the stub's location answers.
            Files.write(config.resolve("locations.txt"), "127.0.0.1 中国 江苏 南京\n".getBytes(StandardCharsets.UTF_8));
            server = new StubServer(80, config, System.out).start();
        }
    }

    /**
     * Overwrites the sampling answer. It needs config to be set, so stubServer must have run
     * first.
     */
    static void sampling(String json) throws IOException {
        Files.write(config.resolve("sampling.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /** What a device gives and Robolectric doesn't: a pid, an ANDROID_ID, granted permissions. */
    static Application prepare() throws IOException {
        stubServer();
        Application app = RuntimeEnvironment.getApplication();
        // Uses the real process id, so pid-based lookups in the SDK find a process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    static Application start() throws IOException {
        Application app = prepare();
        // Starts with location turned off, so no location lookup thread runs.
        StatisticsProcessor.setAppKey("key-1").setChannel("ch-7").enableLocation(false).start(app);
        return app;
    }

    static ConfigStore store() {
        // The store belongs to the manager singleton, so this reflects whatever the last start
        // wrote.
        return StatisticsManager.getInstance().getStore();
    }

    static void network(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active Wi-Fi network, and disconnected means no active network at all
        // (null).
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The launcher on top: the app has gone to the background. */
    static void background(Context context) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.launcher", "Launcher");
        List<ActivityManager.RunningTaskInfo> tasks = Collections.singletonList(top);
        // The SDK reads the top task, and a launcher activity there means the app is no longer in
        // front.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** Waits for the SDK's threads (uploads, queues, lookups) to end, then runs the main looper. */
    static void awaitSdk() throws InterruptedException {
        // Only threads alive now are joined, so a thread started after this snapshot is not waited
        // for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.mivaro.statistics")
                    && !thread.getClass().getSimpleName().equals("MonitorThread")) {
                thread.join(30000);
            }
        }
        // Idling the main looper runs messages that the SDK's threads posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last request whose path ends with the given name. */
    static StubServer.Request last(String pathEnd) {
        List<StubServer.Request> found = server.requests(pathEnd);
        // Returns null, rather than throwing, when no such request has arrived.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
