/*
 * Decodes a hex string: each two hex digits become a one-byte string, and each pair of those
 * strings gives one output character by a fixed formula.
 */
package com.mivaro.statistics.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 成对编码字符串的解码工具. <br>
 */
public final class CodeUtil {
	/**
	 * decode string in pairs.<br>
	 * 
	 * @param code
	 * @return
	 */
	public static String decodePairs(String code) {
		String key = null;
		if (code != null && code.length() != 0) {
			StringBuffer sb = new StringBuffer();
			int len = code.length();
			char[] a = null;
			char[] b = null;
			List<String> list = new ArrayList<String>();
			// Stopping before len - 1 skips an odd trailing digit.
			for (int i = 0; i < len - 1; i = i + 2) {
				String item = code.substring(i, i + 2);
				list.add(new String(hexToBytes(item)));
			}
			int length = list.size();
			int count = length / 2;
			for (int i = 0; i < count; i++) {
				a = list.get(i * 2).toCharArray();
				b = list.get(i * 2 + 1).toCharArray();
				// Items "a" and "A" give 10 + 5 * 13 = 75; an odd last item is dropped.
				char c = (char) ((a[0] - 'a' + 10) + (b[0] - 'A' + 5) * 13);
				sb.append(c);
			}
			key = sb.toString();
		}

		// Null or empty input returns null.
		return key;
	}

	// 将编码字符串转换为byte数组，长度为偶数。
	private static byte[] hexToBytes(String hex) {
		int length = hex.length();
		byte[] buffer = new byte[length / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		return buffer;
	}
}
