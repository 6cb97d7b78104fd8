package com.mivaro.statistics.tools;

import android.content.Context;

final class CrashDataCheckThread extends Thread {
	final StatisticsManager manager;

	CrashDataCheckThread(StatisticsManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		String str = null;
		str = this.manager.dbHelper.sendCrashData(this.manager.appInfo, this.manager.crashData,
				this.manager.serverUrl);
		str.trim();
		// Only the exact replies "true" or "true\n" count as uploaded. Otherwise saveCrashData()
		// runs first; both paths delete "crash_data".
		if (!str.equals("true") && !str.equals("true\n")) {
			Context context = this.manager.context;
			this.manager.saveCrashData();
			this.manager.store.deleteValue("crash_data");
		} else {

			this.manager.store.deleteValue("crash_data");
		}
	}
}
