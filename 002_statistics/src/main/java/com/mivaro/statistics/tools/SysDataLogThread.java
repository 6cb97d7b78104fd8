package com.mivaro.statistics.tools;

final class SysDataLogThread extends Thread {
	final StatisticsManager manager;

	SysDataLogThread(StatisticsManager statisticsmanager) {
		this.manager = statisticsmanager;
	}

	@Override
	public final void run() {
		// The upload result is only logged; this thread saves nothing and never retries.
		String s = this.manager.dbHelper.requestSampling(this.manager.appInfo, this.manager.serverUrl);
		Logger.logError((new StringBuilder("appstart...sys_data")).append(s)
				.toString());
	}
}
