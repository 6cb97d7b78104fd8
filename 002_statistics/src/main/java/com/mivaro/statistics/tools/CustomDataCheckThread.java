package com.mivaro.statistics.tools;

import android.content.Context;

final class CustomDataCheckThread extends Thread {
	final StatisticsManager manager;

	CustomDataCheckThread(StatisticsManager statisticsmanager) {
		this.manager = statisticsmanager;
	}

	@Override
	public final void run() {
		String s;
		s = this.manager.dbHelper.sendCustomData(this.manager.appInfo, this.manager.customData,
				this.manager.serverUrl);
		s.trim();
		// Only the exact replies "true" or "true\n" count as uploaded. Otherwise saveCustomData()
		// runs first; both paths then delete "custom_data" from the store.
		if (!s.equals("true") && !s.equals("true\n")) {
			Context context = this.manager.context;
			this.manager.saveCustomData();
			Logger.logError("--deletesaveddata-custom_data-");
			this.manager.store.deleteValue("custom_data");
		} else {
			this.manager.store.deleteValue("custom_data");
		}
	}
}
