/*
 * Static logging helpers that write at error level, but only while debugEnabled is true. Output
 * goes under logTag, under a tag the caller chooses, or under logTag prefixed with the context's
 * class name.
 */
package com.mivaro.statistics.tools;

import android.content.Context;
import android.util.Log;

public final class Logger {
	public static String logTag = "Statistics";
	public static boolean debugEnabled=false;
	
	public static void logWithContext(Context context, String logContents) {
		if (debugEnabled) {
			String useThisContext = context.getClass().getCanonicalName();
			Log.e(logTag, useThisContext + ":" + logContents);
		}
	}

	public static void logError(String logContents) {
		if (debugEnabled) {
		Log.e(logTag, logContents);
		}
	}

	public static void logWithTag(String customTag, String logContents) {
        if(debugEnabled){
		Log.e(customTag, logContents);
        }
	}
}
