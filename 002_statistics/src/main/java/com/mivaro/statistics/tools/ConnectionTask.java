package com.mivaro.statistics.tools;

final class ConnectionTask extends Thread {
    final StatisticsManager owner;

    ConnectionTask(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void run() {
        String response = owner.dbHelper.sendBusinessData(owner.sysInfo, owner.jsonInfo, owner.serverUrl);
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
