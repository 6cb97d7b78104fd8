/*
 * Uploads the owner's appInfo and customData on its own thread. It removes the stored
 * "custom_data" whatever the reply, and first calls saveCustomData when the reply is not an exact
 * success.
 */
package com.mivaro.statistics.tools;

final class CustomDataTask extends Thread {
	final StatisticsManager manager;

	CustomDataTask(StatisticsManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		// The fields are read when the thread runs, so later changes to them before start are
		// included.
		String s = this.manager.uploader.sendCustomData(this.manager.appInfo, this.manager.customData,
				this.manager.urlType);
		s.trim();
		// Only the exact replies "true" or "true\n" count as uploaded. Otherwise saveCustomData()
		// runs first; both paths then delete "custom_data" from the store.
		if (!s.equals("true") && !s.equals("true\n")) {
			this.manager.saveCustomData();
			Logger.logError("--deletesaveddata-custom_data-");
			this.manager.store.deleteValue("custom_data");
		} else {
			this.manager.store.deleteValue("custom_data");
		}
	}
}
