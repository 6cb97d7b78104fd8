/*
 * Shared helpers for the statistics SDK: timestamp formatting, building a javascript: URL that
 * injects a Base64-encoded asset script into a WebView, mapping exceptions to codes, and the
 * need/should checks that gate each kind of collection. The gates read the service singleton's
 * Context and SdkSetting. Most of them go through isCollectionDisabled, which requires a Context
 * and collection strategy 1, and then roll a random seed from 0 to 99 against a percentage sample
 * rate. The URL gates strip the query string and sample static resources at the image rate. Static
 * mutable state is a per-file script cache and the last ANR check time.
 */
package com.mivaro.statistics.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.mivaro.statistics.config.SdkSetting;
import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.beans.NetCheckInfo;
import com.mivaro.statistics.tools.netcheck.CheckTaskManager;
import com.mivaro.statistics.upload.ReportUploader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * 统计工具类
 */
public final class StatisticsUtils {
	/**
	 * Maps an asset file name to its Base64 script text. It is a plain HashMap, filled on each
	 * successful read. An entry is removed only when building the javascript URL throws.
	 */
	private static HashMap<String, String> jsCodeCache = new HashMap<String, String>();

	public static String formatTimestamp(long time) {
		// A new SimpleDateFormat is created per call because the class is not thread-safe to
		// share. Output is 17 digits, from the year down to milliseconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return format.format(time).toString();
	}

	public static String currentTimestamp() {
		return formatTimestamp(Calendar.getInstance().getTimeInMillis());
	}

	public static String currentDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(Calendar.getInstance().getTimeInMillis()).toString();
	}

	/**
	 * Hashes, via ReportUploader.md5, the stored deviceID joined with "+" and the current
	 * millisecond timestamp. The deviceID falls back to "-" when the store or the value is
	 * missing. Calls in different milliseconds therefore give different keys.
	 */
	public static String buildDeviceKey() {
		LocalDataStore cacheStore = StatisticsService.getInstance()
				.getCacheStore();
		String deviceId = "-";
		if (cacheStore != null) {
			deviceId = cacheStore
					.getValue("deviceID");
			if (TextUtils.isEmpty(deviceId))
				deviceId = "-";
		}
		String timstamp = currentTimestamp();
		return ReportUploader.md5(deviceId + "+" + timstamp);

	}

	/**
	 * 根据context构造WebViewId
	 * 
	 * @param webView
	 */
	public static String getWebViewId(View webView) {
		String webviewId = "";
		try {
			if (webView != null) {
				Context ctx = webView.getContext();
				// Only the simple class name of the view's Context is used, so WebViews inside the
				// same Activity class share one id.
				webviewId = "WebView@" + ctx.getClass().getSimpleName();
			}
		} catch (Exception e) {
			StatLogger.logError("getWebViewId occur failure, " + e.getMessage());
		}

		return webviewId;
	}

	/**
	 * 读取assets中的js文件并Base64编码，构造注入页面的javascript语句
	 * 
	 * @param context
	 * @param jsFile
	 * @return 注入js的javascript语句
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String getJsCode(Context context, String jsFile) {
		String jsCodeStr = jsCodeCache.get(jsFile);
		if (TextUtils.isEmpty(jsCodeStr)) {
			InputStream json = null;
			try {
				json = context.getAssets().open(jsFile);
				// available() is taken as the full asset length, and readFully fills exactly that
				// many bytes. An empty asset caches "", which isEmpty treats as a miss, so it is
				// read again on every call.
				int length = json.available();
				byte[] buffer = new byte[length];
				new DataInputStream(json).readFully(buffer);
				if (buffer.length == 0)
					jsCodeStr = "";
				else
					jsCodeStr = (new String(Base64.encode(buffer,
							Base64.NO_WRAP))).toString().trim();

				// 缓存
				jsCodeCache.put(jsFile, jsCodeStr);
			} catch (IOException e) {
				StatLogger.logError("getJsCodeStr open Assets failure, " + e.getMessage());
			} finally {
				try {
					if (json != null) {
						json.close();
					}
				} catch (IOException e) {
				}
			}
		}

		if (!TextUtils.isEmpty(jsCodeStr)) {
			try {
				// The device key is set only if the page does not have one yet. The script text is
				// decoded in the page with atob and appended to head as an inline script. Base64
				// keeps quotes and newlines in the file from breaking the URL.
				return "javascript: if(typeof _snWebviewKey == 'undefined') _snWebviewKey = \""
						+ buildDeviceKey()
						+ "\";var _snapmLogEnable="
						+ StatLogger.debugEnabled
						+ ";"
						+ "(function(){ var parent=document.getElementsByTagName('head').item(0);"
						+ "var script=document.createElement('script');"
						+ "script.type='text/javascript';"
						+ "script.innerHTML=window.atob('" + jsCodeStr + "');"
						+ "parent.appendChild(script)})()";
			} catch (Exception e) {
				StatLogger.logError("getJsCodeStr return failure, " + e.getMessage());
				// 如果出错，清除下cache
				jsCodeCache.remove(jsFile);
				return "javascript:";
			}
		}
		// A bare "javascript:" is returned when the asset could not be read or was empty.
		return "javascript:";
	}

	/**
	 * 是否要收集WebView或者WebViewClient相关指标 1、若SDK未启动，则不收集 2、若系统版本小于14，则不收集 3、按收集策略、采样率及WebView开关决定是否收集
	 */
	public static boolean needCollectWebview() {
		if (StatisticsService.getInstance().getContext() == null)
			return false;

		boolean needCollect = Build.VERSION.SDK_INT >= 14 ? true : false;
		try {
			SdkSetting setting;
			if (needCollect && (setting = StatisticsService.getInstance().getSetting()) != null) {
				// && binds tighter than ||, so this reads (strategy != 0 && sampleRate > 0) || the
				// WebView switch is on. The switch alone is enough to collect, as long as the API
				// level is at least 14.
				needCollect = setting.getCollectionStrategy() != 0
						&& setting.getSampleRate() > 0 || setting
								.isWebViewCollectEnabled();
			}
		} catch (Exception e) {
			StatLogger.logError("needCollectWebview failure, " + e.getMessage());
		}
		return needCollect;
	}

	/**
	 * 字符串Base64编码
	 * 
	 * @param bytes
	 */
	public static String encodeBase64(String bytes) {
		// getBytes uses the platform default charset. Null or empty input returns "" without
		// encoding.
		if (TextUtils.isEmpty(bytes)) {
			return "";
		}
		return (new String(Base64.encode(bytes.getBytes(), Base64.NO_WRAP)))
				.toString().trim();
	}	
	
	/**
	 * 判断探测任务是否有必要进行探测
	 * @param info
	 */
	public static boolean needNetCheck(NetCheckInfo info) {
		try {
			// A null setting throws here, and the catch lets the check continue. A missing setting
			// therefore does not block net checks.
			SdkSetting setting = StatisticsService.getInstance().getSetting();
			if (!setting.isNetCheckEnabled()) {
				return false;
			}
		} catch (Exception e) {
			StatLogger.logDebug("needCheckNetwork:Setting is not init");
	
		}
		String exceptionCode = info.getExceptionCode();
		// Only requests with an exception code are checked. The result is then whatever
		// CheckTaskManager.addTask returns, and if addTask throws, the result stays true.
		boolean needCheck = !TextUtils.isEmpty(exceptionCode);
		if (needCheck) {
			try {
				needCheck = CheckTaskManager.getInstance().addTask(info);
				StatLogger.logDebug("task needCheck : " + needCheck);
			} catch (Exception e) {
				StatLogger.logError("NetCheckService execute failure, " + e.getMessage());
			}
		}
		return needCheck;
	}
	
	/**
	 * 填充Http请求错误信息
	 * @param entry
	 * @param e
	 */
	public static void fillExceptionInfo(HttpInformationEntry entry, Exception e) {
		entry.setExceptionCode(getExceptionCode(e));
		entry.setExceptionName(e.getClass().getSimpleName());
		entry.setExceptionInfo(e.toString());
	}
	
	/**
	 * 获得错误码
	 * @param e
	 */
	public static String getExceptionCode(Exception e) {
		// Subclasses are tested before their parents: HttpHostConnectException is a
		// ConnectException, which in turn is a SocketException. Moving a broader check up would
		// hide the narrower codes. Anything unmatched gets 100.
		String exceptionCode = "100";
		if (e instanceof UnknownHostException) { // 客户端无法解析服务器主机名
			exceptionCode = "101";
		} else if (e instanceof ConnectTimeoutException) { // 客户端连接服务器超时
			exceptionCode = "102";
		} else if (e instanceof SocketTimeoutException) { // 客户端读取服务器超时
			exceptionCode = "103";
		} else if (e instanceof HttpHostConnectException) {
			exceptionCode = "105";
		} else if (e instanceof ConnectException) {
			exceptionCode = "199";
		} else if (e instanceof SocketException) {
			exceptionCode = "104";
		}
		return exceptionCode;
	}
	
	/**
	 * 是否需要收集HttpClient的指标 1、若SDK未启动，则不收集 2、按收集策略决定是否收集
	 */
	public static boolean needGetHttpData() {
		if (StatisticsService.getInstance().getContext() == null)
			return false;
		// isCollectAll overrides every later rule, including the collection strategy.
		if (StatisticsService.getInstance().getSetting().isCollectAll())
			return true;

		if (isCollectionDisabled()) {
			StatLogger.logDebug("no need getHttpData");
			return false;
		}
		return true;
	}

	/**
	 * 是否需要收集指定url的指标 1、先按白名单的采样率判断 2、再按收集策略与采样率判断
	 * 
	 * @param url
	 */
	public static boolean shouldCollectUrl(String url) {
		if (StatisticsService.getInstance().getContext() == null)
			return false;
		if (StatisticsService.getInstance().getSetting().isCollectAll())
			return true;

		// The query is stripped before both the white-list regexes and the extension check, so
		// patterns match on scheme, host and path only.
		url = stripQuery(url);
		// 先检查是否需要做白名单， 有控制指标，则不在做计算
		Map<String, Integer> urlWiterList = StatisticsService.getInstance().getSetting().getUrlWhiteList();
		if (urlWiterList != null && !urlWiterList.isEmpty()) {
			// Iterating a copy keeps the loop unaffected by later changes to the setting's map.
			Set<String> keySet = new HashSet<String>(urlWiterList.keySet());
			for (String regEx : keySet) {
				try {
					Pattern pattern = Pattern.compile(regEx);
					Matcher matcher = pattern.matcher(url);
					// matches() needs the whole URL to fit the pattern. The first matching
					// pattern, in HashSet order, decides alone. Example: a rate of 30 passes when
					// the seed is 0 to 29, about 30% of calls. A pattern that fails to compile is
					// logged and skipped.
					boolean match = matcher.matches();
					if (match) {
						int samplingRate = urlWiterList.get(regEx);
						int seed = new Random().nextInt(100);
						if (seed < samplingRate) {
							return true;
						}
						return false;
					}
				} catch (Exception e) {
					StatLogger.logError("urlWiterList.Pattern url:" + url + " regEx:" + regEx
							+ " excMessage:" + e.getMessage());
				}
			}
		}

		if (isCollectionDisabled()) {
			StatLogger.logDebug("no need getHttpData");
			return false;
		}
		boolean canCollect = false;
		Random rand = new Random();
		// 排除静态资源
		if (!url.endsWith("jpg") && !url.endsWith("gif")
				&& !url.endsWith("png") && !url.endsWith("bmp")
				&& !url.endsWith("swf") && !url.endsWith("js")
				&& !url.endsWith("css") && !url.endsWith("webp")) {
			int seed = rand.nextInt(100);
			if (seed < StatisticsService.getInstance().getSetting()
					.getUrlSampleRate()) {
				canCollect = true;
			}
		} else {
			// 静态资源按图片采样率采样
			int seed = rand.nextInt(100);

			if (seed < StatisticsService.getInstance().getSetting()
					.getImageSampleRate()) {
				canCollect = true;
			}
		}
		return canCollect;
	}

	/**
	 * 是否需要收集WebView中url的指标 1、先按白名单的采样率判断 2、再按收集策略与采样率判断
	 * 
	 * @param url
	 */
	public static boolean shouldCollectWebUrl(String url) {
		// Same rules as shouldCollectUrl, but with no started-service check up front. The query is
		// stripped only for the extension test, so white-list patterns here see the full URL
		// including its query.
		if (!StatisticsService.getInstance().getSetting().isCollectAll()) {
			// 先检查是否需要做白名单， 有控制指标，则不在做计算
			Map<String, Integer> urlWiterList = StatisticsService.getInstance().getSetting().getUrlWhiteList();
			if (urlWiterList != null && !urlWiterList.isEmpty()) {
				Set<String> keySet = new HashSet<String>(urlWiterList.keySet());
				for (String regEx : keySet) {
					try {
						Pattern pattern = Pattern.compile(regEx);
						Matcher matcher = pattern.matcher(url);
						boolean match = matcher.matches();
						if (match) {
							int samplingRate = urlWiterList.get(regEx);
							int seed = new Random().nextInt(100);
							if (seed < samplingRate) {
								return true;
							}
							return false;
						}
					} catch (Exception e) {
						StatLogger.logError("urlWiterList.Pattern url:" + url + " regEx:" + regEx
								+ " excMessage:" + e.getMessage());
					}
				}
			}
			
			if (isCollectionDisabled()) {
				StatLogger.logDebug("no need getHttpData");
				return false;
			}
			boolean canCollect = false;
			Random rand = new Random();
			// 排除静态资源
			if (!(url = stripQuery(url)).endsWith("jpg") && !url.endsWith("gif")
					&& !url.endsWith("png") && !url.endsWith("bmp")
					&& !url.endsWith("swf") && !url.endsWith("js")
					&& !url.endsWith("css") && !url.endsWith("webp")) {
				int seed = rand.nextInt(100);
				if (seed < StatisticsService.getInstance().getSetting()
						.getUrlSampleRate()) {
					canCollect = true;
				}
			} else {
				// 静态资源按图片采样率采样
				int seed = rand.nextInt(100);

				if (seed < StatisticsService.getInstance().getSetting()
						.getImageSampleRate()) {
					canCollect = true;
				}
			}
			return canCollect;
		} else {
			return true;
		}

	}

	/**
	 * True when the service has no Context, or its setting is missing or uses a strategy other
	 * than 1. The gates treat true as "collect nothing".
	 */
	private static boolean isCollectionDisabled() {
		if (StatisticsService.getInstance().getContext() == null) {
			StatLogger.logDebug("ctsdk not start or init");
			return true;
		}
		if (StatisticsService.getInstance().getSetting() == null
				|| StatisticsService.getInstance().getSetting().getCollectionStrategy() != 1) {
			StatLogger.logDebug("setting is null or getCollectionStrategy is not 1");
			return true;
		}
		return false;
	}

	/**
	 * 是否收集ANR指标
	 */
	public static boolean needAnrData() {
		if (isCollectionDisabled()) {
			StatLogger.logDebug("no need getAnrData");
			return false;
		}
		return StatisticsService.getInstance().getSetting().isAnrEnabled();
	}

	/** 上次检查ANR文件的时间 */
	private static long lastAnrCheckTime = 0;

	/**
	 * 是否检查ANR文件：ANR指标开启，且距上次检查超过10分钟
	 */
	public static boolean shouldCheckAnr() {
		// 10 minutes is 600000 ms. lastAnrCheckTime starts at 0, so the first call passes once ANR
		// data is enabled. The time moves only when updateAnrCheckTime is called, so callers must
		// call it after each check.
		return needAnrData() && System.currentTimeMillis() - lastAnrCheckTime > 10 * 60 * 1000;
	}

	public static void updateAnrCheckTime() {
		lastAnrCheckTime = System.currentTimeMillis();
	}

	/**
	 * 判断当前sdk版本是否支持
	 */
	public static boolean isSupported() {
		return true;
	}

	/**
	 * 是否收集Socket数据
	 */
	public static boolean needSocketData() {
		if (isCollectionDisabled()) {
			StatLogger.logDebug("no need getSocketData");
			return false;
		}
		// nextInt(100) yields 0 to 99, so a rate of 0 never collects and a rate of 100 or more
		// always does.
		int randValue = new Random().nextInt(100);
		if (randValue >= StatisticsService.getInstance().getSetting()
				.getSocketSampleRate()) {
			return false;
		}
		return true;
	}

	/**
	 * 是否收集代码性能数据
	 */
	public static boolean needCodePerfData() {
		if (isCollectionDisabled()) {
			StatLogger.logDebug("no need getCodePerfData");
			return false;
		}
		int randValue = new Random().nextInt(100);
		if (randValue >= StatisticsService.getInstance().getSetting()
				.getCodePerfSampleRate()) {
			return false;
		}
		return true;
	}
	
	public static boolean needSlowPerfData() {
		if (isCollectionDisabled()) {
			StatLogger.logDebug("no need SlowPerfData");
			return false;
		}
		int randValue = new Random().nextInt(100);
		if (randValue >= StatisticsService.getInstance().getSetting()
				.getSlowPerfSampleRate()) {
			return false;
		}
		return true;
	}

	/**
	 * 是否收集Adr数据
	 */
	public static boolean needAdrData() {
		if (isCollectionDisabled()) {
			StatLogger.logDebug("no need getAdrData");
			return false;
		}
		return StatisticsService.getInstance().getSetting().isAdrEnabled();
	}

	/**
	 * 去掉url中的查询参数，以'/'开头的相对路径直接截取'?'之前的部分
	 * 
	 * @param url
	 */
	public static String stripQuery(String url) {
		// java.net.URL cannot parse a relative path, so such paths are cut at the first '?'
		// instead.
		if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
			return url.split("\\?")[0];
		}
		try {

			URL remoteURL = new URL(url);
			final String query = remoteURL.getQuery();
			// Rebuilding from protocol, authority and path drops the query and any fragment. URLs
			// without a query, and URLs that fail to parse, come back unchanged.
			if (!TextUtils.isEmpty(query)) {
				String protocol = remoteURL.getProtocol();
				String authority = remoteURL.getAuthority();
				String path = remoteURL.getPath();

				url = protocol + "://" + authority + path;
			}
		} catch (Exception ex) {
			StatLogger.logDebug("--reMakeUrl error!");
		}

		return url;
	}

	public static <T> String joinList(List<T> list) {
		StringBuffer sb = new StringBuffer(100);
		for (T temp : list) {
			// Each item is prefixed with #@#, then the first three characters are cut off.
			// Example: [a, b] builds "#@#a#@#b" and returns "a#@#b". An empty list returns "".
			sb.append("#@#").append(temp.toString());
		}
		String result = sb.toString();
		if (result != null && result.length() >= 3) {
			result = result.substring(3,
					result.length());
		}

		return result;
	}

	public static String joinMap(Map<String, String> map) {
		if (map.isEmpty()) {
			return "";
		}

		StringBuffer sb = new StringBuffer(20);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Uses the same leading-separator cut, with $^$ between entries and #!# between key
			// and value. Example: {k=v, x=y} gives "k#!#v$^$x#!#y", in the map's iteration order.
			sb.append("$^$").append(entry.getKey())
					.append("#!#").append(entry.getValue());
		}
		if (sb.length() >= 3) {
			sb.replace(0, 3, "");
		}

		return sb.toString();
	}

	/**
	 * 获取所有线程信息
	 */
	public static String dumpAllThreadStacks() {
		StringBuffer sb = new StringBuffer(100);
		try {
			// Writes each thread's toString and state, then one indented line per stack frame,
			// with a blank line between threads. Any Throwable is swallowed, and whatever was
			// built so far is returned.
			Map<Thread, StackTraceElement[]> allStackInfo = Thread
					.getAllStackTraces();
			if (allStackInfo != null) {
				Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = allStackInfo
						.entrySet().iterator();
				Map.Entry<Thread, StackTraceElement[]> e;
				while (iterator.hasNext()) {
					e = iterator.next();
					Thread thread = e.getKey();
					StackTraceElement[] stack = e.getValue();
					sb.append(thread.toString()).append(" status:")
							.append(thread.getState()).append("\n");
					for (StackTraceElement s : stack) {
						sb.append("  ").append(s.toString()).append("\n");
					}
					sb.append("\n");
				}
			}
		} catch (Throwable e) {

		}
		return sb.toString();
	}
}
