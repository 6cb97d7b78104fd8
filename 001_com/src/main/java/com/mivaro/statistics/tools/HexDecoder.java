/*
 * Turns a hex string into text: every two hex digits become one byte, read back as a string in the
 * platform default charset, and each following pair of those strings is folded into one output
 * character.
 */
package com.mivaro.statistics.tools;

import java.util.ArrayList;

/**
* 16进制转码
*/
public final class HexDecoder {
	public static String decode(final String pszHex) throws Exception
	{
		if (null == pszHex || pszHex.length() == 0)
		{
			return null;
		}
		
		StringBuffer sb = new StringBuffer();

		int nLength = pszHex.length();
		ArrayList<String> strList = new ArrayList<String>();

		for (int nIndex = 0; nIndex < nLength - 1; nIndex += 2)
		{
			String strHex = pszHex.substring(nIndex, nIndex + 2);
			byte[] pbyte = hexToBytes(strHex);
			strList.add(new String(pbyte));
		}

		int nHexLogoListSize = strList.size();
		int nHexLogoIndex = nHexLogoListSize / 2;
		for (int nIndex = 0; nIndex < nHexLogoIndex; nIndex++)
		{
			char[] pszHexLogo = strList.get(nIndex * 2).toCharArray();
			char[] pszHexLogo1 = strList.get(nIndex * 2 + 1).toCharArray();
			// The first character's code minus 'a' plus 10 and the second's minus 'A' plus 5
			// combine as first + second * 13, so 'c' (12) and 'B' (6) give char 90; an odd final
			// digit or unpaired string is dropped.
			char chIndex = (char) (pszHexLogo[0] - 'a' + 10);
			char chIndex1 = (char) (pszHexLogo1[0] - 'A' + 5);
			char chLogo = (char) (chIndex + (chIndex1 * 0X0D));

			sb.append(chLogo);
		}

		return sb.toString();
	}
	
	private static byte[] hexToBytes(String ss)
	{
		int nSize = ss.length() / 2;
		byte[] byteArray = new byte[nSize];

		for (int nIndex = 0; nIndex < nSize; nIndex++)
		{
			String strPart = ss.substring(nIndex * 2, nIndex * 2 + 2);
			int nResult = Integer.valueOf(strPart, 16);
			byteArray[nIndex] = Integer.valueOf(nResult).byteValue();
		}

		return byteArray;
	}
}
