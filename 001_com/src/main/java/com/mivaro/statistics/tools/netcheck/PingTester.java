/*
 * Runs the system ping binary against a host and returns its output, with a few additions. A
 * status line is added when ping exits non-zero. A rough speed figure is computed from the reply
 * size and average round-trip time. Anything ping wrote to stderr is appended last. Failures to
 * start or wait for the process become a single "Ping Fail" line.
 */
package com.mivaro.statistics.tools.netcheck;

import com.mivaro.statistics.tools.StatLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

/**
 * Ping工具
 */
public final class PingTester
{

	/**
	 * PingTester实例
	 */
	private static PingTester instance;

	/**
	 * 单例方法
	 *
	 * @return PingTester
	 */
	public static PingTester getInstance()
	{
		if (null == instance)
		{
			instance = new PingTester();
		}
		return instance;
	}

	/**
	 * Ping检测
	 *
	 * @param host
	 *            主机地址
	 * @return ping检测结果
	 */
	public static String ping(String host)
	{
		Process process = null;
		BufferedReader successReader = null;
		BufferedReader errorReader = null;
		StringBuilder resultBuilder = new StringBuilder();
		try
		{
			// Five echo requests are sent; the host string is placed into the command as given.
			String commond = "/system/bin/ping -c 5 " + host;
			process = Runtime.getRuntime().exec(commond);

			// The method blocks until ping exits and only then reads its buffered output; a
			// non-zero exit adds a note, but the output is still collected.
			int status = process.waitFor();

			if (status != 0)
			{
				resultBuilder.append("Ping Fail: Host unreachable\n"); // 目标不可达
			}
			successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			float bytes = 0;
			float time = 0;
			String s;
			final String by = " bytes from ";
			final String temp = "avg";
			final String split = "=";
			while ((s = successReader.readLine()) != null)
			{
				resultBuilder.append(s).append("\n");
				try
				{
					if (Math.abs(bytes) < 0.001f && s.contains(by))
					{
						bytes = Float.parseFloat(s.substring(0, s.indexOf(by)).trim());
					}
					if (Math.abs(time) < 0.001f && s.contains(temp))
					{
						// For "rtt min/avg/max/mdev = 10.0/20.0/30.0/1.0 ms" the halves split into
						// name and value lists; the second name is "avg", so time becomes 20.0.
						String[] strs = s.split(split);
						if (strs.length == 2)
						{
							String[] t1 = strs[0].trim().split("/");
							String[] t2 = strs[1].trim().split("/");
							if (temp.equals(t1[1]))
							{
								time = Float.parseFloat(t2[1]);
							}
						}
					}
				}
				catch (Exception e)
				{

				}
			}
			// With bytes 64 and time 20 ms, the speed is (64/1024)/(20/1000) = 0.0625/0.02,
			// printed as "3.125 KB/s"; the line is left out when either value is still zero.
			if (bytes > 0 && time > 0)
			{
				resultBuilder.append("speed: ").append(String.format("%.3f", (bytes / 1024) / (time / 1000)))
						.append(" KB/s");
			}
			resultBuilder.append("\n");
			while ((s = errorReader.readLine()) != null)
			{
				resultBuilder.append(s).append("\n");
			}
		}
		catch (UnknownHostException e)
		{
			resultBuilder.append("Ping Fail: Unknown Host"); //找不到服务器
		}
		catch (IOException e)
		{
			resultBuilder.append("Ping Fail: IOException");
		}
		catch (InterruptedException e)
		{
			resultBuilder.append("Ping Fail: InterruptedException");
		}
		finally
		{
			try
			{
				if (successReader != null)
				{
					successReader.close();
				}
				if (errorReader != null)
				{
					errorReader.close();
				}
			}
			catch (IOException e)
			{
				StatLogger.logError("netcheck ping close reader failure, " + e.getMessage());
			}
			// The process is destroyed after both readers are closed, whether or not an exception
			// was caught.
			if (process != null)
			{
				process.destroy();
			}
		}
		return resultBuilder.toString();
	}
}
