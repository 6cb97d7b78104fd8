/*
 * Handler for uncaught exceptions on SDK threads. It logs the thread name and prints the stack
 * trace, and passes the throwable to no other handler.
 */
package com.mivaro.statistics.tools;

import java.util.HashMap;
import java.util.Map;

public final class SdkThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Map<String, String> tags = new HashMap<String, String>();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StatLogger.logError("sdk thread :" + thread.getName() + " error");
		ex.printStackTrace();
	}
}
