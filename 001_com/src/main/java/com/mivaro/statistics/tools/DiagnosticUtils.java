/*
 * Diagnostic helpers. One runs logcat once to dump the current log buffer and returns its last 100
 * lines as a single newline-joined string. The other reports root by looking for an su binary in
 * two system bin folders.
 */
package com.mivaro.statistics.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 诊断相关工具类
 */
public final class DiagnosticUtils {

	public static String dumpLogcat() {
		Process logcat = null;
		BufferedReader bufferedReader = null;
		StringBuffer sb = new StringBuffer();
		try {
			// -d makes logcat print the buffered log and exit instead of streaming, so the read
			// loop below ends. -v time prefixes each line with a timestamp.
			String[] args = { "logcat", "-d", "-v", "time" };
			logcat = Runtime.getRuntime().exec(args);
			bufferedReader = new BufferedReader(new InputStreamReader(
					logcat.getInputStream()));

			String line = null;

			ArrayList<String> allInfo = new ArrayList<String>();
			while ((line = bufferedReader.readLine()) != null) {
				allInfo.add(line);
			}
			// 只保留最后100行
			int length = allInfo.size();
			// Example: 250 lines read gives j from 150 to 249, which are the last 100 lines.
			if (length > 100) {
				for (int j = length - 100; j < length; ++j) {
					sb.append(allInfo.get(j)).append("\n");
				}
			} else {
				for (String info : allInfo) {
					sb.append(info).append("\n");
				}
			}
			// Removes the newline appended after the last line.
			if (sb.length() > 0) {
				sb.delete(sb.length() - 1, sb.length());
			}
			logcat.destroy();

		} catch (IOException e) {
			StatLogger.logError(e);
		} catch (Exception e) {
			StatLogger.logError(e);
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}

			} catch (IOException e) {
			}
		}
		// Whatever was gathered is logged and returned even after an exception, so a failed exec
		// yields an empty string.
		StatLogger.logDebug("--activity-crash_data-" + sb.toString());
		return sb.toString();
	}

	private final static String fileLoc[] = { "/system/bin/", "/system/xbin/" };

	public static boolean isRooted() {
		boolean rooted = false;
		try {
			// Stops at the first folder holding su. If neither folder has it, or the check throws,
			// the result stays false.
			for (String file : fileLoc) {
				File suFile = new File(file + "su");
				// 判断是否存在su文件
				if (suFile.exists()) {
					rooted = true;
					break;
				}
			}
		} catch (Exception e) {
		}

		return rooted;
	}
}
