package com.mivaro.statistics.tools;

import java.util.HashMap;
import java.util.Map;

public final class CrashHandler2 implements Thread.UncaughtExceptionHandler {
	private Map<String, String> tags = new HashMap<String, String>();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StatLogger.logError2("sdk thread :" + thread.getName() + " error");
		ex.printStackTrace();
	}
}
