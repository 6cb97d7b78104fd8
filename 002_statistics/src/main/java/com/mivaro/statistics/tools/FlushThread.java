/*
 * Background thread that, once started, makes a single call to changeSessionType(1) on the
 * StatisticsManager reached through its monitor's owner.
 */
package com.mivaro.statistics.tools;

final class FlushThread extends Thread {
    final MonitorThread monitor;

    FlushThread(final MonitorThread monitorThread) {
        super();
        this.monitor = monitorThread;
    }

    public final void run() {
        this.monitor.owner.changeSessionType(1);
    }
}
