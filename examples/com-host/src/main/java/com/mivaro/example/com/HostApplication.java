/*
 * Starts the statistics SDK once for the whole app in onCreate, after installing a default
 * uncaught-exception handler. The builder chain sets the key, channel, debug, location, host
 * choice, crash and HTTPS options, plus a listener for the sampling rule. start(this) then applies
 * them.
 */
package com.mivaro.example.com;

import android.app.Application;
import android.util.Log;

import com.mivaro.statistics.CloudytraceListener;
import com.mivaro.statistics.CloudytraceStatisticsProcessor;

/** The host app of the 001 SDK: starts it with the options an app sets. */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The app's own crash reporter, which the SDK hands each crash on to.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                System.out.println("host: crash on " + thread.getName() + ": " + e);
                // Only a crash on the main thread is passed to the earlier handler; a crash on any
                // other thread, such as the cart worker, is printed here and goes no further.
                if (previous != null && thread == getMainLooper().getThread()) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
        CloudytraceStatisticsProcessor.setAppKey("host-app-key")
                .setChannel("example")
                .enableDebug(true)
                .enableLocation(true)
                .setUrlsitOrprd(1)
                .setIsUpdateRatio(true)
                .enableCrash(true)
                .enableNativeCrash(true)
                .enableHttpsAccelerate(true)
                .setStatisticsListener(new CloudytraceListener() {
                    @Override
                    public void getCustomSamplineRule(int resultCode, String key, boolean status, boolean statusUrgent) {
                        // The rule is written both to the Android log and to standard output.
                        Log.i("host", "sampling rule: code " + resultCode + " key " + key + " log " + status + "/" + statusUrgent);
                        System.out.println("host: sampling rule code=" + resultCode + " key=" + key + " log=" + status + "/" + statusUrgent);
                    }
                })
                .start(this);
    }
}
