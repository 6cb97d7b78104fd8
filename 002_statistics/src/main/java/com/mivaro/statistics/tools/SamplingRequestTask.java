/*
 * Sends the sampling request with the owner's appInfo and urlType on its own thread.
 */
package com.mivaro.statistics.tools;

final class SamplingRequestTask extends Thread {
	final StatisticsManager manager;

	SamplingRequestTask(StatisticsManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		// The upload result is only logged; this thread saves nothing and never retries.
		String s = this.manager.uploader.requestSampling(this.manager.appInfo, this.manager.urlType);
		Logger.logError("appstart...sys_data" + s);
	}
}
