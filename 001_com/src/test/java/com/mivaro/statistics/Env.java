/*
 * Shared fixture for the Robolectric tests. It provides one stub HTTP and HTTPS server per JVM
 * that answers from copied config files, the device values Robolectric lacks, and helpers that
 * start the SDK, background the app and poll the server's request log. Tests usually call
 * session(), act, then wait with next() or nextWith(), whose Runnable is the action that makes the
 * request; leave() ends the session with a flush. The waiting helpers idle the main looper each
 * round because the SDK posts work there. They give up after about 20 seconds with null, so a
 * caller reading .fields then fails.
 */
package com.mivaro.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.mivaro.statistics.tools.LocalDataStore;
import com.mivaro.statistics.tools.StatisticsService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import stubs.StubServer;

/** The device and the servers that the tests stand in for. */
final class Env {
    private Env() {
    }

    /**
     * Created once by stubServer and shared by every test in the JVM. Its request log keeps
     * growing across tests, so next() counts from the size seen before the action.
     */
    static StubServer server;
    /**
     * Temporary copy of the answer files, so answer() can rewrite them without touching
     * ../stubs/config.
     */
    static Path config;

    /** Reads a connection's answer, or its error body from 400 on, to the end. */
    static void read(HttpURLConnection connection) throws IOException {
        // getInputStream throws from status 400 on, so the error stream is read there. Draining to
        // the end lets the hooks see the whole response.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        while (in.read() != -1) {
        }
        in.close();
    }

    /** The stub server on ports 80 and 443, once a JVM (a test class), answering from stubs/config's files. */
    private static synchronized void stubServer() throws IOException {
        // The null check under synchronized keeps it to one server even when callers race.
        if (server == null) {
            config = Files.createTempDirectory("stub-config");
            for (String name : new String[] {"setting.json", "maa.json", "locations.txt"}) {
                Files.copy(Paths.get("../stubs/config", name), config.resolve(name));
            }
            try {
                // Plain HTTP on 80 and TLS on 443 with the keystore under ../stubs/target. A
                // security failure is rethrown as IOException to fit the callers' throws clause.
                server = new StubServer(80, config, System.out).tls(443, Paths.get("../stubs/target/stub-tls.p12")).start();
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /** Replaces one answer file of the stub server. */
    static void answer(String file, String content) throws IOException {
        Files.write(config.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    /** What a device gives and Robolectric doesn't: a pid, an ANDROID_ID, a version, permissions. */
    static Application prepare() throws IOException {
        stubServer();
        Application app = RuntimeEnvironment.getApplication();
        // The real JVM pid, so android.os.Process.myPid() matches the pid that leave() registers
        // for the app process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2.0";
        return app;
    }

    /** Starts the SDK as a host app does, without location lookups or acceleration. */
    static Application start() throws IOException {
        Application app = prepare();
        CloudytraceStatisticsProcessor.setAppKey("key-1").setChannel("ch-7").enableLocation(false)
                .enableNativeCrash(false).start(app);
        return app;
    }

    /** Starts the SDK with a listener that collects result codes, and resumes. */
    static void startListening(Application app, boolean updateRatio, List<Integer> codes) {
        // The listener appends only the code, in the order the callbacks arrive, so callers can
        // compare the whole list.
        CloudytraceStatisticsProcessor.setAppKey("key-1").setChannel("ch-7").enableLocation(false)
                .enableNativeCrash(false).setIsUpdateRatio(updateRatio)
                .setStatisticsListener((code, key, normal, urgent) -> codes.add(code)).start(app);
        CloudytraceStatisticsProcessor.onResume(app);
    }

    /**
     * Polls every 100 ms at most 200 times, about 20 s. It returns silently on timeout and leaves
     * the shortfall to the caller's assertion.
     */
    static void awaitSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 200 && list.size() < size; i++) {
            Thread.sleep(100);
        }
    }

    static LocalDataStore store() {
        // The store that the SDK's settings and send queues live in, which tests query by key.
        return StatisticsService.getInstance().getCacheStore();
    }

    /** The app goes to the background and its pause check runs: the session is flushed. */
    static void leave(Application app) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED makes the app's only listed process look backgrounded to the pause
        // check.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        CloudytraceStatisticsProcessor.onPause(app);
        // Advancing the main looper 2 s runs the delayed pause check and with it the flush.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits for one more request to the path than it has seen so far; run is what makes it. */
    static StubServer.Request next(String pathEnd, Runnable run) throws InterruptedException {
        // The count is taken before run, so a request made during run is never mistaken for an old
        // one. For example, with 3 seen the wait is for the 4th.
        int seen = server.requests(pathEnd).size();
        run.run();
        return await(pathEnd, seen + 1);
    }

    /**
     * Runs run, then waits up to 20 s for a request to the path whose field contains the text: a
     * flush can make two uploads of a kind, and either may arrive first.
     */
    static StubServer.Request nextWith(String pathEnd, String field, String text, Runnable run)
            throws InterruptedException {
        run.run();
        // Every pass idles the main looper and scans the whole log, so an older matching request
        // also satisfies it. The text must be unique to this test's data.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (StubServer.Request request : server.requests(pathEnd)) {
                String value = request.fields.get(field);
                if (value != null && value.contains(text)) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Starts a new session and waits until the settings it fetched are stored. */
    static Application session() throws Exception {
        if (server != null && !StatisticsService.getInstance().isSessionStarted()) {
            // An earlier test left its session open: end it as a user would.
            Application app = RuntimeEnvironment.getApplication();
            next("/ct/monitor", () -> leave(app));
        }
        Application app = start();
        // The resume fetches /ct/setting. Waiting for that request, then for a non-empty stored
        // setting, means later calls see the served sampling values.
        next("/ct/setting", () -> CloudytraceStatisticsProcessor.onResume(app));
        // Up to 100 polls of 100 ms, about 10 s.
        for (int i = 0; i < 100 && store().queryValue("setting", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        return app;
    }

    /** Waits up to 20 s for the count-th request whose path ends with the name; null if none came. */
    static StubServer.Request await(String pathEnd, int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<StubServer.Request> found = server.requests(pathEnd);
            if (found.size() >= count) {
                // Returns the count-th request, not the newest: with count 4 and five logged, the
                // fourth comes back.
                return found.get(count - 1);
            }
            Thread.sleep(100);
        }
        return null;
    }
}
