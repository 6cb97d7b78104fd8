/*
 * Runs one business-data upload on its own thread. It sends the owner's sysInfo, jsonInfo and
 * urlType through the owner's uploader, then lets the reply decide between clearing the cache and
 * queueing the data again.
 */
package com.mivaro.statistics.tools;

final class BusinessDataTask extends Thread {
    final StatisticsManager owner;

    BusinessDataTask(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void run() {
        // The owner's fields are read when the thread runs, not when it is built, so later changes
        // to them are sent.
        String response = owner.uploader.sendBusinessData(owner.sysInfo, owner.jsonInfo, owner.urlType);
        Logger.logError("CPNNECTIONTASK_RESPONSE");
        response.trim();
        // Only "true" or "true\n" clears the cached data. Any other reply hands it to
        // saveSendQueue.
        if((response.equals("true")) || (response.equals("true\n"))) {
            owner.clearCachedData();
        }
        else {
            owner.saveSendQueue();
        }
    }
}
