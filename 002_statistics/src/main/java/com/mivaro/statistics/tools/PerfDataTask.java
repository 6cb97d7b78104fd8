/*
 * Uploads the owner's run, HTTP, perf and time data together with appInfo and urlType in one
 * request, on its own thread. The reply only decides whether saveSysData runs first. The four
 * stored keys are cleared either way, so the next collection starts empty.
 */
package com.mivaro.statistics.tools;

final class PerfDataTask extends Thread {
    final StatisticsManager owner;

    PerfDataTask(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void run() {
        // All four data sets go out in one call, so they succeed or fail together.
        String response = owner.uploader.sendPerfData(owner.appInfo, owner.runData, owner.httpData, owner.perfData, owner.timeData, owner.urlType);
        response.trim();
        // The four stored data keys are deleted on either outcome. On a failed send, saveSysData
        // runs before they are removed.
        if((response.equals("true")) || (response.equals("true\n"))) {
            owner.store.deleteValue("run_data");
            owner.store.deleteValue("perf_data");
            owner.store.deleteValue("http_data");
            owner.store.deleteValue("time_data");
        }
        else {
            owner.saveSysData();
            Logger.logError("--deletesaveddata-run_data-");
            owner.store.deleteValue("run_data");
            owner.store.deleteValue("perf_data");
            owner.store.deleteValue("http_data");
            owner.store.deleteValue("time_data");
        }
    }
}
