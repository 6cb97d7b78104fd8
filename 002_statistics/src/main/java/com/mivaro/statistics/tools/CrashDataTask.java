/*
 * Uploads the owner's appInfo and crashData on its own thread. It removes the stored "crash_data"
 * whatever the reply, but first keeps a copy through saveCrashData when the upload fails.
 */
package com.mivaro.statistics.tools;

final class CrashDataTask extends Thread {
	final StatisticsManager manager;

	CrashDataTask(StatisticsManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		// The fields are read at run time, so the values sent are whatever the manager holds when
		// the thread starts.
		String str = this.manager.uploader.sendCrashData(this.manager.appInfo, this.manager.crashData,
				this.manager.urlType);
		str.trim();
		// Only the exact replies "true" or "true\n" count as uploaded. Otherwise saveCrashData()
		// runs first; both paths delete "crash_data".
		if (!str.equals("true") && !str.equals("true\n")) {
			this.manager.saveCrashData();
			this.manager.store.deleteValue("crash_data");
		} else {

			this.manager.store.deleteValue("crash_data");
		}
	}
}
