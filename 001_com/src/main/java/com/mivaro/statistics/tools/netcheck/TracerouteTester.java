/*
 * Traces the route to each given address with a traceroute binary kept in the app's private files
 * directory. If the binary is not there yet, it is copied from the app's assets and made
 * executable. The output of all addresses is joined into one string, with a blank line after each
 * one that printed anything. Errors are logged, and whatever output was already gathered is
 * returned.
 */
package com.mivaro.statistics.tools.netcheck;

import android.content.Context;

import com.mivaro.statistics.tools.StatLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Traceroute路由跟踪工具
 */
public final class TracerouteTester
{

	/**
	 * TracerouteTester实例
	 */
	private static TracerouteTester instance;

	/**
	 * 获取实例
	 *
	 * @return TracerouteTester
	 */
	public static TracerouteTester getInstance()
	{
		if (null == instance)
		{
			instance = new TracerouteTester();
		}
		return instance;
	}

	/**
	 * 路由跟踪
	 *
	 * @param context
	 *            上下文
	 * @param adds
	 *            要跟踪的IP地址
	 * @return 路由跟踪结果
	 */
	public static String traceroute(Context context, InetAddress[] adds)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			String file = "traceroute";
			// The binary has to exist and be executable before the loop below runs it from the
			// files directory.
			varifyFile(file, context);

			Context airContext = context.getApplicationContext();
			String appFileDir = airContext.getFilesDir().getAbsolutePath();

			for (InetAddress add : adds)
			{
				// Addresses are passed numerically, and -n asks for numeric hops, so no name
				// lookups are made while tracing.
				String cmd = appFileDir + "/traceroute -n -I  -q 1 " + add.getHostAddress();

				List<String> rs = execCommand(cmd);
				for (String s : rs)
				{
					sb.append(s).append("\n");
				}
				// An address whose command printed nothing adds no separator line.
				sb.append(rs.size() > 0 ? "\n" : "");
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, so addresses after the failing one are not traced.
			StatLogger.logError("netcheck tracert failure, " + e.getMessage());
		}
		return sb.toString();
	}

	/**
	 * Collects every stdout line and then every stderr line into one list; after an IOException it
	 * returns the lines read so far.
	 */
	private static List<String> execCommand(String cmd)
	{
		List<String> result = new ArrayList<>();
		Process process = null;
		try
		{
			Runtime run = Runtime.getRuntime();
			process = run.exec(cmd);
			InputStream in = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String info;
			while ((info = reader.readLine()) != null)
			{
				result.add(info);
			}
			reader.close();

			InputStream err = process.getErrorStream();
			BufferedReader errreader = new BufferedReader(new InputStreamReader(err));
			while ((info = errreader.readLine()) != null)
			{
				result.add(info);
			}
			errreader.close();
		}
		catch (IOException ex)
		{
			StatLogger.logError("netcheck trace exe failure, " + ex.getMessage());
		}
		finally
		{
			try
			{
				if (process != null)
				{
					process.destroy();
				}
			}
			catch (Exception e)
			{
				StatLogger.logError("netcheck trace exe failure, " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 检查文件，不存在时从assets复制并设置可执行权限
	 *
	 * @param name
	 *            文件名
	 */
	private static void varifyFile(String name, Context context)
	{
		String destFile = context.getApplicationContext().getFilesDir().getAbsolutePath();
		try
		{
			// Opening the file only checks that it exists; FileNotFoundException is the signal to
			// install it.
			FileInputStream inStream = context.openFileInput(name);
			try
			{
				inStream.close();
			}
			catch (IOException e)
			{
			}
		}
		catch (FileNotFoundException e)
		{
			FileOutputStream outStream = null;
			InputStream ins = null;
			try
			{
				ins = context.getAssets().open(name);
				// openFileOutput writes into the same files directory that destFile and the
				// traceroute command point at.
				outStream = context.openFileOutput(name, Context.MODE_PRIVATE);
				byte[] buffer = new byte[8192];
				for (int n; (n = ins.read(buffer)) != -1; )
				{
					outStream.write(buffer, 0, n);
				}
				ins.close();
				outStream.close();
				// chmod 700 gives the owner permission to run the copied binary; if it fails, the
				// error output is discarded along with the rest of execCommand's result.
				execCommand("chmod 700 " + destFile + "/" + name);
			}
			catch (Exception ex)
			{
				StatLogger.logError("netcheck varifyFile failure, " + ex.getMessage());
			}
		}
	}
}
