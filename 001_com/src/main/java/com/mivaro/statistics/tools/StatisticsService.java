/*
 * Runs as the process-wide singleton that collects monitoring data for an Android app and uploads
 * it, or saves it to local queue tables when it cannot be sent. init gathers process and device
 * details on a worker pool and then releases waitReady callers. onResume and onPause bracket each
 * foreground period: resume starts a per-minute CPU and memory sampler plus signal, connectivity
 * and battery listeners, and a confirmed move to the background sends a local broadcast that ends
 * in flushData(2). flushData and sendData drain static instrumentation lists and cached strings
 * into separate upload tasks, and each task saves its payload to a "sendQueue..." table if the
 * upload fails; sendQueuedData later retries those tables. Most state is held in fields shared by
 * MainHandler, MonitorThread and the pool workers.
 */
package com.mivaro.statistics.tools;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.mivaro.maa.GlobalContext;
import com.mivaro.statistics.CloudytraceListener;
import com.mivaro.statistics.CloudytraceLog;
import com.mivaro.statistics.CloudytraceLogFileUploadListener;
import com.mivaro.statistics.agent.fps.CloudytraceFpsStateMonitor;
import com.mivaro.statistics.agent.outenum.AppLaunchType;
import com.mivaro.statistics.agent.outenum.ModuleDataType;
import com.mivaro.statistics.agent.tracing.TraceMachine;
import com.mivaro.statistics.beans.AnrInfo;
import com.mivaro.statistics.beans.AppLaunchData;
import com.mivaro.statistics.beans.BaseBean;
import com.mivaro.statistics.beans.BasicData;
import com.mivaro.statistics.beans.CloseBean;
import com.mivaro.statistics.beans.CrashData;
import com.mivaro.statistics.beans.CustomData;
import com.mivaro.statistics.beans.ErrorBean;
import com.mivaro.statistics.beans.IoBean;
import com.mivaro.statistics.beans.LogFileInfo;
import com.mivaro.statistics.beans.ModuleData;
import com.mivaro.statistics.beans.PerfData;
import com.mivaro.statistics.beans.RunData;
import com.mivaro.statistics.beans.SysData;
import com.mivaro.statistics.beans.TimeData;
import com.mivaro.statistics.config.ProcessInfo;
import com.mivaro.statistics.config.SdkSetting;
import com.mivaro.statistics.device.AnrTraceReader;
import com.mivaro.statistics.device.DeviceInfo;
import com.mivaro.statistics.device.LimitQueue;
import com.mivaro.statistics.device.NativeCrashSender;
import com.mivaro.statistics.device.SystemInfo;
import com.mivaro.statistics.funtion.NativeCrashHandler;
import com.mivaro.statistics.funtion.ReportingThreadPoolExecutor;
import com.mivaro.statistics.sendqueue.AnrQueueTask;
import com.mivaro.statistics.sendqueue.AppBackgroundQueueTask;
import com.mivaro.statistics.sendqueue.AsyncTaskInfoQueueTask;
import com.mivaro.statistics.sendqueue.CpuHangQueueTask;
import com.mivaro.statistics.sendqueue.CpuInfoQueueTask;
import com.mivaro.statistics.sendqueue.JavaCrashQueueTask;
import com.mivaro.statistics.sendqueue.LogFileUploadTask;
import com.mivaro.statistics.sendqueue.MemoryLeakQueueTask;
import com.mivaro.statistics.sendqueue.NativeCrashQueueTask;
import com.mivaro.statistics.sendqueue.ProcessInfoQueueTask;
import com.mivaro.statistics.sendqueue.QueueLogFileUploader;
import com.mivaro.statistics.sendqueue.RomInfoQueueTask;
import com.mivaro.statistics.sendqueue.SocketQueueTask;
import com.mivaro.statistics.sendqueue.StrictModeQueueTask;
import com.mivaro.statistics.sendqueue.SysQueueTask;
import com.mivaro.statistics.sendqueue.ThreadInfoQueueTask;
import com.mivaro.statistics.sendqueue.UploadTask;
import com.mivaro.statistics.upload.ReportUploader;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * SDK核心类，提供初始化和Session数据异步处理功能
 *
 */
public final class StatisticsService {

	/**
	 * 用于数据采样计数等
	 */
	private int invalidModuleCount = 0;
	/**
	 * Counts recordPerf calls since the last forced flush, and is reset to 0 once it passes 100.
	 */
	private int perfDataCount = 0;
	/**
	 * Session Heart-beat 检测线程    true 运行中  false挂起 线程
	 */
	private boolean running = true;

	/**
	 * Each full onResume starts this sampler and flushData(2) interrupts it; its loop checks
	 * running to decide whether to take another sample.
	 */
	private Thread monitorThread;

	/**
	 * Created in init, so init must run before onResume, recordPerf or any other path that posts
	 * messages to it.
	 */
	private MainHandler handler;
	/**
	 * Session 核心数据
	 */
	private String sysData;
	private String runData;
	private String httpData;
	private String perfData;
	private String crashData;
	private String acsData;
	/**Session 核心数据 结束*/

	private String webViewData;
	private String jsErrorData;
	private String ajaxErrorData;
	private String codePerfData;
	private String slowPerfData;
	private String adrData;
	private String anrData;
	/**
	 * The ANR-reading task in onResume fills this list, and sendData empties it into anrData under
	 * the list's own lock.
	 */
	private List<AnrInfo> anrList = new ArrayList<AnrInfo>();
    private String socketBasicData;
    private String socketRwData;
    private String socketExceptionData;
    private String socketTimeData;

	private String dnsData;

	private String timeData = "";
	private String appKey = "";

	/**
	 * Counts custom records added since the last mode-3 flush; recordCustomData forces a flush
	 * when it goes above 100.
	 */
	private int customDataCount = 0;
	private String customData;

	private String fstData;
	/**
	 * Collects the module records that recordModuleTime adds at moduleEnd; mode 5 empties it, and
	 * so does sendData once it has copied it into fstData.
	 */
	private String fstDataCache;

	/**
	 * Kept only in memory, not in cacheStore; flushData(3), resetAfterSend and saveAllDataToQueue
	 * empty it.
	 */
	private String customDataCache;
	private String httpErrorData;

	private volatile boolean sendingFlag = false;
	/**
	 * 数据发送模式
	 */
	private int sendMode = 1;
	/**
	 * Session开始的时间
	 */
	private String activeStartTime = "";
	/**
	 * Session结束的时间
	 */
	private String activeEndTime = "";
	/**
	 * 上次启动时间
	 */
	private String lastStartTime = "";

	/**
	 * Wall-clock millis of the last confirmed move to the background; onResume compares the
	 * current time with it to decide whether to create a new session id.
	 */
	private long lastPauseTime = 0;

	/**
	 * Context
	 */
	public Context context;
	/**
	 * 版本号
	 */
	private String sdkVersion = "C3.4.1";
	/**
	 * 手机类型
	 */
	private String cellPhoneType = "android";
	/**
	 * 运营商类型
	 */
	private int networkType;
	/**
	 * Static counter that init resets to 0 and the first full onResume raises to 1; it never goes
	 * past 1, so it only tells the first start after init apart from later ones.
	 */
	private static int resumeCount = 0;
	/**网络状态*/
	public String connectType = DeviceInfo.NetworkType.UNKNOWN;
	private IpLocator ipLocator;
	/**
	 * 页面调用栈
	 */
	private BoundedQueue<String> pageTraceQueue;
	/**
	 * StringBuild Page Trace 用这个
	 */
	private StringBuilder pageTraceBuilder;
	private CrashHandler crashHandler;

	/**
	 * Key-value store behind the cached device info, pending data and send queues; assigned in
	 * init.
	 */
	private LocalDataStore cacheStore;
	private ConnBroadcastReceiver connReceiver;
	/**
	 * Static, so flushData(2) can unregister and clear the listener that onResume registered.
	 */
	private static PhoneStateListener signalListener;
	private int serverIndex = 1;
	private ProgressBroadcastReceiver progressReceiver;

	/**
	 * getCpuRate subtracts these baselines; no code in this class writes them, so they stay 0 and
	 * getCpuRate divides the whole counter values.
	 */
	private long startProcessCpuTime = 0;
	private long startTotalCpuTime = 0;
	private String cpuAbi;

	/**
	 * Local broadcast action that onPause's delayed task sends and ProgressBroadcastReceiver
	 * handles to end the session.
	 */
	private final static String START_STATISTIC_ACTION = "statistic.action.sendinfo.background";
	/**
	 * The PhoneStateListener set up in onResume updates it; it is public and static so other code
	 * can read the latest value as a string.
	 */
	public static String signalStrength = "";
	/**
	 * MonitorThread sets it each minute from DeviceInfo.getWifiStrength.
	 */
	public static String networkOperator = "";
	private String cpuModel;
	/**电池电量**/
	private String batteryLevel = "0.0";
	/**充电状态**/
	private int charging = 0;

	/**应用内存占用**/
	private float appMemory;
	/**用于CountDownLatch 控制初始化等待时间**/
	private static CountDownLatch readyLatch = new CountDownLatch(1);
	/**
	 * Per-minute samples added by MonitorThread. Access is guarded by synchronizing on the list
	 * itself; buildRunData copies it, and flushData(2) copies it and then clears it.
	 */
	public static List<RunData> pendingRunBeans = new ArrayList<RunData>();
	/**
	 * Created lazily by getInstance; buildCrashData and flushData reach the singleton through this
	 * field.
	 */
	private static StatisticsService instance;

	private boolean nativeCrashEnabled = true;

	private boolean sessionIdEnabled = true;
	private boolean updateRatio = true;
	/**
	 * General pool for upload and collection tasks, created with a SynchronousQueue, a queue type
	 * that has no capacity.
	 */
	private ReportingThreadPoolExecutor executor;
	/**
	 * Separate pool created with a size argument of 1 and an unbounded LinkedBlockingQueue;
	 * sendIfPending sends urgent tasks here, and uploadLog submits log file tasks here.
	 */
	private ReportingThreadPoolExecutor uploadExecutor;

	/**埋点总开关**/
	private boolean collectEnabled = true;

	/**埋点参数配置JSON**/
	private String settingJson = "";

	/**进程信息**/
	private ProcessInfo processInfo;

	/**设备信息是否仍在初始化**/
	private volatile boolean initPending = true;

	private static Map<String, String> extraParams = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/**模块耗时数据**/
	private LimitQueue<ModuleData> moduleTracker = new LimitQueue<ModuleData>();

	/**渠道**/
	private String channel = "";
	/**为true时下次onResume开始新的会话**/
	private boolean sessionStarted = true;
	private String landType = "G";
	private TelephonyManager telephonyManager;
	/**
	 * Server index string passed as the url argument to every upload. setServerIndex sets it;
	 * getUrl falls back to the stored "url" value and then to "1".
	 */
	private String urlParam;
	private CloudytraceListener listener;
	/**日志大小上限**/
	private long maxLogSize = 50 * 1024 * 1024;
	private WindowManager windowManager;
	private PackageManager packageManager;

	/**
	 * Installs the crash handler when the singleton is first built, which happens before init can
	 * run.
	 */
	private StatisticsService() {
		crashHandler = new CrashHandler();
		crashHandler.install();
		pageTraceBuilder = new StringBuilder(100);

	}

	/**
	 * Lazy singleton without locking; the first caller creates the instance and installs its crash
	 * handler.
	 */
	public static StatisticsService getInstance() {

		if (instance == null) {
			instance = new StatisticsService();
		}
		return instance;
	}

	/**
	 * Blocks until markReady counts down the static latch. The latch starts at 1 and is never
	 * replaced, so once it is released every later call returns at once. An interrupt is logged
	 * and the call returns early.
	 */
	public static void waitReady() {
		try {
			if (null != readyLatch) {
				readyLatch.await();
			}
		} catch (InterruptedException e) {
			StatLogger.logError(e.getMessage());
		}
	}

	/**
	 * Releases all waitReady callers. Further calls change nothing, because a CountDownLatch never
	 * goes below zero.
	 */
	public static void markReady() {
		if (null != readyLatch) {
			readyLatch.countDown();
		}
	}

	/**
	 * 初始化核心方法，设备信息在线程池中异步采集
	 */
	public final void init(boolean isTestMode, final Context context) {

		// Must run before the other instance methods, because it sets cacheStore, context and
		// handler. It finds this process's name, creates the pools on the first call only, loads
		// the native crash library when enabled and registers the local session receiver. It then
		// collects device info on the pool and marks ready when that task ends.
		processInfo = new ProcessInfo();
		processInfo.setPackageName(context.getPackageName());
		processInfo.setPid(android.os.Process.myPid());
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppList = manager
				.getRunningAppProcesses();
		String processName = null;
		int pid = android.os.Process.myPid();
		// processName stays null if no running process has this pid; the loop stops at the first
		// match.
		Iterator<ActivityManager.RunningAppProcessInfo> i = runningAppList.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) i
					.next();
			if (info.pid == pid) {
				processName = info.processName;
				break;
			}
		}
		processInfo.setProcessName(processName);
		cacheStore = LocalDataStore.getInstance(context);
		this.context = context;
		handler = new MainHandler();
		// The IP locator is built only in test mode and only once, and it is given this handler.
		if (isTestMode) {
			if (ipLocator == null) {
				ipLocator = new IpLocator(handler);
				ipLocator.locate();
			}
		}
		if (pageTraceQueue == null) {
			pageTraceQueue = new BoundedQueue<String>(10);
		}

		// Both pools are created together, and only while executor is null, so a second init keeps
		// the existing pools.
		if (executor == null) {
			executor = new ReportingThreadPoolExecutor(Integer.MAX_VALUE, 20,
					TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
			uploadExecutor = new ReportingThreadPoolExecutor(
					1, 0,
					TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		// Any Throwable here, including a failed library load, is logged so that init continues.
		if (nativeCrashEnabled) {
			try {
				System.loadLibrary("CloudytraceNativeCrash");
				new NativeCrashHandler().registerForNativeCrash(context);
			} catch (Throwable e) {
				StatLogger.logError(e.getMessage());
			}

		}
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(START_STATISTIC_ACTION);
			if (progressReceiver == null) {
				progressReceiver = new ProgressBroadcastReceiver();
			}
			LocalBroadcastManager.getInstance(
					this.context.getApplicationContext()).registerReceiver(
					progressReceiver, intentFilter);
		} catch (Exception e) {
		}
		// Resetting to 0 makes the next onResume act as the first start: it uploads sysdata at
		// once and does not resend the queued tables.
		resumeCount = 0;

		final Runnable runnable1 = new Runnable() {

			@Override
			public final void run() {
				ContentValues values = new ContentValues();

				String currentVersion = SystemInfo.getVersionName(context);
				// When the stored version differs from the running one, including when nothing was
				// stored, the old value is kept as previousVersionName and the current one is
				// stored.
				String versionLocalCache = cacheStore
						.getValue("versionNameCashe");
				if (!currentVersion.equals(versionLocalCache)) {
					values.put("previousVersionName", versionLocalCache);
					values.put("versionNameCashe", currentVersion);
				}
				networkType = DeviceInfo.getISPMark(context);
				connectType = DeviceInfo.getNetworkType(context);
				// ssid stays the UNKNOWN marker unless the device is on wifi. On wifi it becomes
				// the SSID, or "" when there is no connection info, and an empty ssid makes the
				// connect type the value stored below.
				String ssid = DeviceInfo.NetworkType.UNKNOWN;
				if (connectType.equals(DeviceInfo.NetworkType.NETWORK_WIFI)) {
					WifiManager wifi = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);

					boolean hasWifiPermission = DeviceInfo.hasPermission(context,
							"android.permission.ACCESS_WIFI_STATE");
					if (!hasWifiPermission) {
						StatLogger.logDebug("权限错误，请添加权限android.permission.ACCESS_WIFI_STATE");
					}
					WifiInfo wifiInfo = (null == wifi) ? null : wifi
							.getConnectionInfo();
					ssid = wifiInfo != null ? wifiInfo.getSSID() : "";

				}
				// 保存当前网络类型
				GlobalContext.lastValidConnectType = TextUtils.isEmpty(ssid) ? connectType
						: ssid;
				GlobalContext.curValidConnectType = GlobalContext.lastValidConnectType;

				// The channel comes from setChannel first, then SystemInfo.getChannel, and is
				// "11000" if that is empty or throws. cellPhoneType is read back from the store,
				// so a value saved by setCellPhoneType is used, and "android" is used when none is
				// stored.
				String channel = StatisticsService.this.channel;
				cellPhoneType = cacheStore.getValue("cellPhoneType");
				if (TextUtils.isEmpty(channel)) {
					try {
						channel = SystemInfo.getChannel(context);
						if (TextUtils.isEmpty(channel))
							channel = "11000";
					} catch (Exception e) {
						channel = "11000";
					}

				}
				if (TextUtils.isEmpty(cellPhoneType)) {
					cellPhoneType = "android";
				}
				// The size bits are masked out of screenLayout, and the large size class and above
				// count as a tablet.
				Configuration conf = context.getResources().getConfiguration();
				if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					values.put("sacellPhoneType", "平板");
				} else {
					values.put("sacellPhoneType", "手机");
				}

				/************** 获取分辨率 *****************/
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				// Up to API 13 the display metrics give the resolution. Later versions use the
				// real display size and fall back to the metrics when either side is 0, giving a
				// string such as "1080x1920".
				int sdkversion = Build.VERSION.SDK_INT;
				String resolution = null;
				if (sdkversion <= 13) {
					display.getMetrics(metrics);
					StringBuffer strBuf = new StringBuffer();
					strBuf.append(metrics.widthPixels).append("x").append(metrics.heightPixels);
					resolution = strBuf.toString();

					StatLogger.logDebug("version <= 13" + "宽："
							+ metrics.widthPixels + "，高："
							+ metrics.heightPixels);
				} else {
					Point outSize = new Point();
					display.getRealSize(outSize);
					StatLogger.logDebug("info size.x:"
							+ outSize.x + "  size.y:" + outSize.y);

					if (outSize.x == 0 || outSize.y == 0) {
						display.getMetrics(metrics);
						StringBuffer strBuf = new StringBuffer();
						strBuf.append(metrics.widthPixels).append("x").append(metrics.heightPixels);
						resolution = strBuf.toString();
					} else {
						resolution = outSize.x + "x" + outSize.y;
					}
				}
				values.put("resolution", resolution);
				values.put("mac", DeviceInfo.getMacAddress());
				values.put("connectType", connectType);
				values.put("factory", Build.MANUFACTURER);
				values.put("deviceID",
						DeviceInfo.getDeviceId(context, cacheStore));
				String mode = Build.MODEL;
				String manufacturer = Build.MANUFACTURER;
				String model = manufacturer + mode;
				values.put("model", model);
				values.put("ip", DeviceInfo.getUserIp(context));
				values.put("versionName", currentVersion);
				values.put("packageName", SystemInfo.getAppName(context));
				values.put("SDK", Build.VERSION.RELEASE);
				values.put("providersName", DeviceInfo.getProvidersName(context));
				values.put("cellPhoneType", cellPhoneType);
				values.put("channel", channel);
				values.put("landType", landType);
				values.put("appKey", appKey);
				values.put("url", urlParam);
				// All collected fields are written in one bulk insert, under the same keys that
				// getSysData reads back.
				cacheStore.bulkInsertValues(values);
			}
		};
		executor.submit(new Runnable() {
			@Override
			public final void run() {
				// Set last, and also when the task throws, so waiting code sees the device info
				// only after the bulk insert has finished and never waits forever.
				try {
					runnable1.run();
				} finally {
					initPending = false;
					markReady();
				}
			}
		});
	}

	public final void setIp(String ip) {
		if (TextUtils.isEmpty(ip) || "0.0.0.0".equals(ip))
			return;
		cacheStore.overwriteValue("ip", ip);
	}

	/**
	 * Returns "" when no ip is stored.
	 */
	public final String getIp() {
		return cacheStore.queryValue("ip", "");
	}

	public final void setChannel(String channel) {
		this.channel = channel;
	}

	public final void setCellPhoneType(String cellPhoneType) {
		this.cellPhoneType = cellPhoneType;
		cacheStore.overwriteValue("cellPhoneType", cellPhoneType);
	}

	/**
	 * Sets both the url argument sent with uploads and serverIndex; the string form replaces
	 * whatever getUrl had loaded.
	 */
	public final void setServerIndex(int index) {
		urlParam = String.valueOf(index);
		serverIndex = index;
	}

	/**
	 * Stored for getSysData; like the other setters that write cacheStore, this needs init to have
	 * run first.
	 */
	public final void setUserId(String userId) {
		cacheStore.overwriteValue("userId", userId);
	}

	/**
	 * 数据发送
	 */
	public final void flushData(final int mode) {
		// Modes 3, 4 and 5 each upload one cached kind of data on the pool and return. Mode 2
		// first closes the foreground session and then joins every other mode: the counters are
		// reset, sendMode is recorded and a full sendData is queued. A sendMode of 2 later makes
		// resetAfterSend clear lastStartTime.
		if (mode == 2) {
			final String lastProcessTime = StatisticsUtils.currentTimestamp();
			// Setting running to false ends the sampler's loop, and the interrupt cuts short its
			// 60-second sleep.
			running = false;
			if (monitorThread != null) {
				monitorThread.interrupt();
			}
			instance.ipLocator = null;

			float avgCpuRate = 0;
			float avgAppCpu = 0;
			String abi = "";
			float avgAppMemory = 0;
			List<RunData> runDataBeanList = null;
			// The samples are copied and cleared under the list lock, so MonitorThread cannot add
			// a sample between the copy and the clear.
			synchronized (pendingRunBeans) {
				runDataBeanList = new ArrayList<RunData>(
						pendingRunBeans);
				pendingRunBeans.clear();
			}
			RunData newBean = new RunData();
			// With no samples, the run record carries zero rates. Otherwise each rate is the mean:
			// total CPU samples of 10 and 30 give 20. The ABI is taken from the last sample.
			if (runDataBeanList.size() == 0) {
				newBean.setTime(lastProcessTime);
				newBean.setEndTime(lastProcessTime);
				newBean.setStartTime(lastStartTime);
				newBean.getMetrics().setTotalCpuRate(avgCpuRate);
				newBean.getMetrics().setAppCpuRate(avgAppCpu);
				newBean.getMetrics().setCpuAbi(abi);
				newBean.getMetrics().setAppMemory(avgAppMemory);
				cacheStore.overwriteValue("run_data", newBean.toString());
			} else {
				for (RunData item : runDataBeanList) {
					avgCpuRate += item.getMetrics().getTotalCpuRate();
					avgAppCpu += item.getMetrics().getAppCpuRate();
					avgAppMemory += item.getMetrics().getAppMemory();
					abi = item.getMetrics().getCpuAbi();
				}
				int size = runDataBeanList.size();
				newBean.setTime(lastProcessTime);
				newBean.setEndTime(lastProcessTime);
				newBean.setStartTime(lastStartTime);
				newBean.getMetrics().setTotalCpuRate(avgCpuRate / size);
				newBean.getMetrics().setAppCpuRate(avgAppCpu / size);
				newBean.getMetrics().setCpuAbi(abi);
				newBean.getMetrics().setAppMemory(avgAppMemory / size);
				cacheStore.overwriteValue("run_data", newBean.toString());
			}

			// These unregister calls pair with the registrations in onResume; a failed receiver
			// unregister is ignored.
			if (signalListener != null) {
				getTelephonyManager().listen(
						signalListener,
						PhoneStateListener.LISTEN_NONE);
				signalListener = null;
			}
			try {
				// 注销监听广播
				if (connReceiver != null) {
					context.unregisterReceiver(connReceiver);
					connReceiver = null;
				}
			} catch (Exception e) {
			}

		}else{
			if (mode == 3) {
				Runnable runnable2 = new Runnable() {
					@Override
					public final void run() {
						// The cache is taken and emptied before sending, so records added while
						// the upload runs start a new batch. With no usable network, or after a
						// failed upload, the batch goes to the sendQueuecus table.
						final String cusData = customDataCache;
						customDataCache = "";
						if (canSendData()) {
							String sysData = buildSysData();
							getDataSender();
							boolean isSuccess = ReportUploader.reportCustom(sysData, cusData, getUrl());

							if (!isSuccess) {
								saveDataToFile(cusData, "sendQueuecus");
							}
						} else {
							saveDataToFile(cusData, "sendQueuecus");
						}
					}
				};
				executor.submit(runnable2);
				return;
			}

			if (mode == 4) {
				// buildAdrData runs on the calling thread to drain the list, and only a non-empty
				// result is uploaded. adr_data is removed whether or not the upload worked,
				// because a failed batch is first saved to sendQueueAdr.
				buildAdrData();
				if (!TextUtils.isEmpty(adrData)) {
					Runnable runnable1 = new Runnable() {

						@Override
						public final void run() {
							final String adr = adrData;
							adrData = "";
							String sysData = buildSysData();
							getDataSender();
							boolean isSuccess = ReportUploader.reportAdr(sysData, adr, getUrl());
							if (!isSuccess) {
								saveDataToFile(adr, "sendQueueAdr");
							}
							StatLogger.logDebug("--deletesaveddata-adr_data-");
							cacheStore.removeValue("adr_data");
						}
					};
					executor.submit(runnable1);
				}
				return;
			}

			if (mode == 5) {
				Runnable runnable2 = new Runnable() {

					@Override
					public final void run() {
						// Same take-and-empty steps as mode 3, applied to the module timing cache,
						// with sendQueueFst as the fallback table.
						final String fst = fstDataCache;
						fstDataCache = "";
						if (canSendData()) {
							String sysData = buildSysData();
							getDataSender();
							boolean isSuccess = ReportUploader.reportFst(sysData, fst, getUrl());
							if (!isSuccess) {
								saveDataToFile(fst, "sendQueueFst");
							}
						} else {
							saveDataToFile(fst, "sendQueueFst");
						}
					}
				};
				executor.submit(runnable2);
				return;
			}
		}
		// Reached by mode 2 and by any mode other than 3, 4 and 5, such as 1 and 7 from
		// MainHandler.
		invalidModuleCount = 0;
		customDataCount = 0;
		sendMode = mode;
		Runnable runnable1 = new Runnable() {
			@Override
			public final void run() {
				sendData();
			}
		};
		executor.submit(runnable1);
	}

	/**
	 * 提供接口给外部， 进行性能数据收集
	 *
	 */
	public final void recordPerf(String nearestType,
			String nearestTransfer, String nearestHttp, String cost,
			String tcp) {
		// Each record is appended to perf_data at once. After the 101st call since the last reset,
		// the count returns to 0 and message 5 makes MainHandler call flushData(1).
		perfDataCount++;
		String dateTime = StatisticsUtils.currentTimestamp();
		PerfData performer = new PerfData(dateTime, nearestType,
				nearestTransfer, nearestHttp, cost, tcp);
		cacheStore.appendValue("perf_data", performer.toString());
		if (perfDataCount > 100) {
			perfDataCount = 0;
			handler.sendEmptyMessage(5);
		}
	}

	/**
	 * 自定义数据收集
	 */
	public final void recordCustomData(String key, String type,
			Object customValue, boolean ignoreControl, boolean immediate) {
		// Nothing is recorded unless the sampling switch is 1. Otherwise a random r in 0..99 is
		// kept only when r is below the custom sample rate, so a rate of 30 keeps about 30 records
		// in 100; ignoreControl skips only this rate test. Kept records join customDataCache, and
		// flushData(3) runs when more than 100 have been added since the last flush or when
		// immediate is set.
		int sampling = getSetting().getSamplingSwitch();
		StringBuffer sb = new StringBuffer(100);
		if (sampling != 1) {
			StatLogger.logDebug("采样总开关为:" + sampling
					+ " 不采样自定义数据");
			return;
		}
		int r = new Random().nextInt(100);
		sb.append("自定义数据采样率拦截:")
				.append("采样率=")
				.append(getSetting().getCustomSampleRate())
				.append(" 当前随机数:")
				.append(r);
		StatLogger.logDebug(sb.toString());

		if (!ignoreControl) {
			if (r >= getSetting().getCustomSampleRate()) {
				return;
			}
		}
		String dateTime = StatisticsUtils.currentTimestamp();
		// The key is passed as formatCustomValue's type argument, so a key of "ERROR", in any
		// letter case, makes string values Base64-encoded.
		String value = formatCustomValue(customValue, key);
		customDataCount++;
		CustomData customDataBean = new CustomData(dateTime, key, type,
				value);
		customDataCache = LocalDataStore.buildCacheValue("custom_data_cache", customDataCache, customDataBean.toString());
		if (customDataCount > 100 || immediate) {
			customDataCount = 0;
			flushData(3);
		}
	}

	/**
	 * 冷启动上报
	 */
	public final void recordColdStart(AppLaunchType launchType, String launchReason, long duration) {
		// Returns at once unless the sampling switch is 1; otherwise the launch record is appended
		// to acs_data, which sendData uploads.
		int sampling = getSetting().getSamplingSwitch();
		if (sampling != 1) {
			StatLogger.logDebug("采样总开关为:" + sampling
					+ " 不采样冷启动数据");
			return;
		}
		String dateTime1 = StatisticsUtils.currentTimestamp();
		acsData = new AppLaunchData(dateTime1, launchReason, duration, launchType)
				.toString();
		cacheStore.appendValue("acs_data", acsData);

	}

	/**
	 * 设置 AppKey
	 */
	public final void setAppKey(String appKey) {
		StatLogger.logDebug("appKey--called:"
				+ appKey);
		this.appKey = appKey;
	}

	public static void setDebug(boolean debug) {
		StatLogger.debugEnabled = debug;
	}

	/**
	 * A non-empty province or city also sets locationCode to "0". The remaining four fields are
	 * always overwritten, with null stored as "".
	 */
	public final void setLocation(String nation, String street,
			String province, String city, String lng, String lat) {

		if (!TextUtils.isEmpty(province) && !"".equals(province)) {
			cacheStore.overwriteValue("locationCode", "0");
			cacheStore.overwriteValue("province", province);
		}
		if (!TextUtils.isEmpty(city) && !"".equals(city)) {
			cacheStore.overwriteValue("locationCode", "0");
			cacheStore.overwriteValue("city", city);
		}
		cacheStore.overwriteValue("country", nation == null ? "" : nation);
		cacheStore.overwriteValue("street", street == null ? "" : street);
		cacheStore.overwriteValue("longitude", lng == null ? "" : lng);
		cacheStore.overwriteValue("latitude", lat == null ? "" : lat);
	}

	/**
	 * Session启动
	 */
	public final void onResume(Context context, String activityName) {
		// Called on every activity resume, and the page is always recorded. When no session is
		// active, a new foreground period begins, with a fresh session id if the app was in the
		// background for more than 30 seconds. The rest of the method runs only while
		// lastStartTime is empty: once after init, and again after each mode-2 send clears it.
		StatLogger.logDebug("Static---onResume---start--");
		recordPageTrace(context, activityName);
		boolean createNewSession = false;

		// sessionStarted is true at first and again after onPause sees the app go to the
		// background, so only the first resume of a foreground period takes this branch.
		if (sessionStarted) {
			activeStartTime = StatisticsUtils.currentTimestamp();
			sessionStarted = false;
			GlobalContext.Resume();
			// lastPauseTime starts at 0, so the first resume always passes the 30-second test. A
			// pause at 100000 ms followed by a resume at 125000 ms gives 25000, which keeps the
			// old id.
			long currentTime = System.currentTimeMillis();
			// 距离上次切到后台超过30秒则生成新的sessionID
			if (currentTime - lastPauseTime > 30 * 1000) {
				if (sessionIdEnabled) {
					final String sessionID = String.valueOf(System
							.currentTimeMillis());
					StatLogger.logDebug("setSessionID--called:"
							+ sessionID);
					cacheStore.overwriteValue("sessionID", sessionID);
					createNewSession = true;
				}
			}
			CloudytraceFpsStateMonitor.getInstance().start();
		}
		// lastStartTime is set at the end of this method and cleared only by resetAfterSend after
		// a mode-2 send, so resumes between pages of one foreground period stop here.
		if (!TextUtils.isEmpty(lastStartTime)) {
			return;
		}

		/**
		 * appStart 识别用户类型并采集 sysdata 和 run data
		 */
		String savedVersion = null;
		// userType comes from the first-run flag and from the version saved in system settings
		// under the package name. On a first run, nothing saved gives "N", an equal saved version
		// gives "F" and a different one gives "S". On later runs, a changed version gives "U" and
		// an unchanged one "-". An exception from the settings calls is ignored and leaves
		// userType as it was.
		boolean isFirst = cacheStore.getBooleanValue("isFirstIn");
		try {
			savedVersion = Settings.System.getString(this.context.getContentResolver(),
					this.context.getPackageName());
			if (isFirst) {

				this.cacheStore.resetBoolean("isFirstIn");
				if ((savedVersion == null || savedVersion.length() == 0)) {
					this.cacheStore.overwriteValue("userType", "N");
				} else {
					if (savedVersion.equals(SystemInfo.getVersionName(this.context))) {
						this.cacheStore.overwriteValue("userType", "F");
					} else {
						this.cacheStore.overwriteValue("userType", "S");
					}
				}
				Settings.System.putString(this.context.getContentResolver(),
						this.context.getPackageName(),
						SystemInfo.getVersionName(this.context));
			} else {
				if (!SystemInfo.getVersionName(this.context).equals(savedVersion)) {
					// 老用户升级了版本
					this.cacheStore.overwriteValue("userType", "U");
					Settings.System.putString(this.context.getContentResolver(),
							this.context.getPackageName(),
							SystemInfo.getVersionName(this.context));
				} else {
					// 旧用户没有升级版本
					this.cacheStore.overwriteValue("userType", "-");
				}
			}

		} catch (Exception e) {
		}

		activeStartTime = StatisticsUtils.currentTimestamp();
		connectType = DeviceInfo.getNetworkType(this.context);
		// 如果是无网状态 则不发送上传第一条数据
		if (!DeviceInfo.NetworkType.UNKNOWN.equals(connectType)) {
			// firstResume ends up false on the first start since init or when a new session id was
			// just made, and only then is sysdata uploaded here.
			boolean firstResume = true;
			if (resumeCount == 0 || createNewSession) {
				firstResume = false;
			}
			/**
			 * 等待SysData初始化完成后再发送
			 */

			if (!firstResume) {
				Runnable runnable1 = new Runnable() {
					@Override
					public final void run() {
						// Spins on the volatile initPending until init's device-info task has
						// written the values that buildSysData reads.
						while (initPending) {
						}
						String sysDataString = buildSysData();
						boolean isSuccess = getDataSender()
								.uploadSysData(sysDataString, getUrl());
						StatLogger.logDebug("appstart---sys_data upload success="
								+ isSuccess);
					}
				};
				executor.submit(runnable1);
			}
		}

		// A new sampler thread starts on each full pass through this method; the previous one was
		// stopped by flushData(2), which ends each pass's cycle.
		running = true;
		monitorThread = new MonitorThread();
		monitorThread.setName("getCPURateThread");
		monitorThread
				.setUncaughtExceptionHandler(new SdkThreadExceptionHandler());
		monitorThread.start();

		TelephonyManager manager = getTelephonyManager();
		// Stores the signal as a string: CDMA dBm when networkType is 2, EVDO dBm when it is 3,
		// and the GSM strength for GSM signals and for any other type.
		signalListener = new PhoneStateListener() {

			@Override
			public final void onSignalStrengthsChanged(
					SignalStrength signalStrength) {

				if (!signalStrength.isGsm()) {
					if (networkType == 2) {
						StatisticsService.signalStrength = Integer
								.toString(signalStrength.getCdmaDbm());
						return;
					}
					if (networkType == 3) {
						StatisticsService.signalStrength = Integer
								.toString(signalStrength.getEvdoDbm());
						return;
					}
				}
				StatisticsService.signalStrength = Integer
						.toString(signalStrength.getGsmSignalStrength());
			}
		};

		// Pairs with the LISTEN_NONE call in flushData(2), which is why the listener is kept in a
		// static field.
		manager.listen(
				signalListener,
				PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// 注册网络和电量变化广播
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			if (connReceiver == null) {
				connReceiver = new ConnBroadcastReceiver();
			}
			this.context.registerReceiver(connReceiver, intentFilter);
		} catch (Exception e) {
		}

		// Anr Info
		if (StatisticsUtils.shouldCheckAnr()) {
			// Passes the tag that sendData stored for the last reported ANR to the trace reader,
			// and adds any returned entries to anrList for the next send.
			Runnable runnable1 = new Runnable() {
				@Override
				public final void run() {
					String lastnativeAnr = cacheStore.queryValue("anrTag", "");
					List<AnrInfo> anrList = AnrTraceReader
							.readAnrTraces(StatisticsService.this.context, lastnativeAnr);
					if (anrList == null || anrList.isEmpty()) {
						return;
					}
					synchronized (StatisticsService.this.anrList) {
						StatisticsService.this.anrList.addAll(anrList);
					}
				}
			};
			executor.submit(runnable1);
		}
		// Runs on every full start, including starts where shouldCheckAnr returned false.
		StatisticsUtils.updateAnrCheckTime();
		Runnable runnable1 = new Runnable() {
			@Override
			public final void run() {
				NativeCrashSender.sendNativeCrashes(buildSysData(),
						StatisticsService.this.context, getUrl());
			}
		};
		executor.submit(runnable1);
		// On starts after the first since init, three steps run. Message 15 is posted for 5
		// seconds only as a marker that makes MainHandler skip message 11, then the queued tables
		// are resent, and message 1 triggers flushData(1).
		if (resumeCount != 0) {
			handler.sendEmptyMessageDelayed(15, 5000);
			sendQueuedData();
			handler.sendEmptyMessage(1);
		}
		lastStartTime = StatisticsUtils.currentTimestamp();

		// resumeCount never goes past 1, so it only tells the first start since init apart from
		// later ones.
		if (resumeCount == 0) {
			resumeCount++;
		}
	}

	/**
	 * 发送队列数据，根据需求发送到普通通道或紧急通道
	 */
	private void sendIfPending(UploadTask task, boolean isUrgent) {
		// Does nothing unless the task's table has rows and canSendData allows sending; urgent
		// tasks go to uploadExecutor and all others to the general pool.
		boolean taskDbState = cacheStore.hasData(task.getTableName());
		StatLogger.logDebug("检测数据库中是否有相关类型数据需要发送" + task.getTableName() + "-"
				+ taskDbState);
		if (taskDbState) {
			if (canSendData()) {
				if (!isUrgent) {
					executor.submit(task);
				} else {
					uploadExecutor.submit(task);
				}

			}
		}
	}

	/**
	 * 发送数据库中排队的数据
	 */
	private void sendQueuedData() {

		// Builds one queue task per stored table and offers each to sendIfPending, with the url
		// and sender taken at this moment. Only the log file task uses the urgent channel.
		SysQueueTask sysDataTask = new SysQueueTask(cacheStore, getUrl(), getDataSender());
		sendIfPending(sysDataTask, false);
		ProcessInfoQueueTask processInfoTask = new ProcessInfoQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(processInfoTask, false);

		CpuInfoQueueTask cpuInfoTask = new CpuInfoQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(cpuInfoTask, false);
		RomInfoQueueTask romInfoTask = new RomInfoQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(romInfoTask, false);

		CpuHangQueueTask cpuHangTask = new CpuHangQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(cpuHangTask, false);

		AppBackgroundQueueTask appGoingBackgroundTask = new AppBackgroundQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(appGoingBackgroundTask, false);

		AsyncTaskInfoQueueTask asyncTaskInfo = new AsyncTaskInfoQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(asyncTaskInfo, false);
		ThreadInfoQueueTask threadInfoTask = new ThreadInfoQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(threadInfoTask, false);
		SocketQueueTask socketTask = new SocketQueueTask(cacheStore, getUrl(), getDataSender());
		sendIfPending(socketTask, false);

		JavaCrashQueueTask javaCrashTask = new JavaCrashQueueTask(cacheStore, getUrl(), getDataSender());
		sendIfPending(javaCrashTask, false);
		NativeCrashQueueTask nativeCrashTask = new NativeCrashQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(nativeCrashTask, false);
		AnrQueueTask anrTask = new AnrQueueTask(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(anrTask, false);

		StrictModeQueueTask strictModeTask = new StrictModeQueueTask(
		cacheStore, getUrl(), getDataSender());
		sendIfPending(strictModeTask, false);
		MemoryLeakQueueTask memoryLeakTask = new MemoryLeakQueueTask(
		cacheStore, getUrl(), getDataSender());
		sendIfPending(memoryLeakTask, false);

		// 日志文件走紧急通道
		QueueLogFileUploader normalLogFileTask = new QueueLogFileUploader(
				cacheStore, getUrl(), getDataSender());
		sendIfPending(normalLogFileTask, true);
	}

	/**
	 * The work is delayed by 1.5 seconds and done only if a session is still active and the app is
	 * really in the background, so moving from one activity to the next does not end the session.
	 */
	public final void onPause() {
		StatLogger.logDebug("Static---onPause---start--");
		/**
		 * 延迟执行，应用进入后台时保存页面数据并通知发送
		 */
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				try {

					if (!sessionStarted) {
						if (SystemInfo.isAppInBackground(context)) {
							// Marking the session over makes the next onResume start a new one.
							// The time record spans lastStartTime to now, and the pid is put in
							// the broadcast so ProgressBroadcastReceiver can match this process.
							sessionStarted =true;
							activeEndTime = StatisticsUtils.currentTimestamp();
							lastPauseTime = System
									.currentTimeMillis();
							TimeData timeBean = new TimeData(
									lastStartTime, activeEndTime);
							cacheStore.appendValue("time_data", timeBean.toString());
							StatLogger.logDebug("---onPause called---activeStartTime="
									+ activeStartTime
									+ ", activeEndTime="
									+ activeEndTime);
							if (pageTraceQueue != null) {
								pageTraceQueue.clear();
							}
							GlobalContext.Pause();
							Intent intent = new Intent(START_STATISTIC_ACTION);
							intent.setPackage(context.getPackageName());
							ProcessInfo processInfo = StatisticsService.this
									.getProcessInfo();
							int pid = processInfo.getPid();
							intent.putExtra("process_pid", pid);
							LocalBroadcastManager.getInstance(
									context.getApplicationContext()).sendBroadcast(intent);
						}


					}
				} catch (Exception e) {
					StatLogger.logDebug("--onPause--Runnable--exception");
				}
			}
		}, 1500);

		StatLogger.logDebug("Static---onPause---end--");
	}


	public final Context getContext() {
		return this.context;
	}

	public final LocalDataStore getCacheStore() {
		return cacheStore;
	}


	/**
	 * 获取TelephonyManager
	 */
	private TelephonyManager getTelephonyManager() {
		// Fetched once from the context set in init and reused after that.
		if (telephonyManager == null) {
			telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
		}
		return telephonyManager;
	}


	/**
	 * 获取设备包信息
	 */
	public final PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		// Any failure, including NameNotFoundException, is logged and returns null, so callers
		// must handle null.
		try {
			if (null == packageManager) {
				packageManager = context.getPackageManager();
			}
			return packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			StatLogger.logError(e);
		} catch (Exception e) {
			StatLogger.logError(e);
		}
		return null;
	}

	/**
	 * 得到该Activity 的canonical name
	 */
	private static String getClassName(Object activityInstance) {
		// Returns "" if the call throws; getCanonicalName itself returns null for anonymous and
		// local classes.
		String activityName = "";
		try {
			activityName = activityInstance.getClass().getCanonicalName();
		} catch (Exception e) {
			StatLogger.logDebug("getActivityNamegetActivityNamegetActivityName");
		}
		return activityName;
	}

	/**
	 * 模块开始
	 */
	public final String startModule(String moduleName, String requestURL) {
		// Returns a new random id that the caller passes to recordModuleTime, or null when the
		// sampling switch is off. The request URL is stored Base64-encoded in the tracked record.
		int sampling = getSetting().getSamplingSwitch();
		if (sampling != 1) {
			StatLogger.logDebug("采样总开关为:" + sampling
					+ " 不采样模块启动数据");
			return null;
		}
		String id = UUID.randomUUID().toString();
		ModuleData moduleBean = new ModuleData(moduleName, StatisticsUtils.encodeBase64(requestURL), System.currentTimeMillis(), id);
		moduleTracker.add(moduleBean);
		StatLogger.logDebug("moduleStart moduleName:"
				+ moduleName + " requestURL:" + requestURL + " "
				+ moduleTracker.getItems());
		return id;
	}

	/**
	 * 模块信息统计
	 */
	public final void recordModuleTime(ModuleDataType dataType, String id) {
		int sampling = getSetting().getSamplingSwitch();
		if (sampling != 1) {
			StatLogger.logDebug("采样总开关为:" + sampling
					+ " 不采样模块启动数据");
			return;
		}
		// The ModuleData built from the id alone serves as a lookup key. An unknown id, or one
		// already removed at moduleEnd, finds nothing and is ignored.
		ModuleData last = moduleTracker.getEquivalent(new ModuleData(id));
		StatLogger.logDebug("setModuleInitTimeData dataType:"
				+ dataType + " id:" + id + " fstData:" + last);
		if (last != null) {
			switch (dataType) {
			case httpStart:
				last.setHttpStart(System.currentTimeMillis());
				break;
			case httpEnd:
				last.setHttpEnd(System.currentTimeMillis());
				break;
			case jsonStart:
				last.setJsonStart(System.currentTimeMillis());
				break;
			case jsonEnd:
				last.setJsonEnd(System.currentTimeMillis());
				break;
			case viewStart:
				last.setViewStart(System.currentTimeMillis());
				break;
			case viewEnd:
				last.setViewEnd(System.currentTimeMillis());
				break;
			// At moduleEnd the record is always removed from the tracker. It is also added to
			// fstDataCache when isValid() returns false, and more than 100 such records since the
			// last reset trigger flushData(5).
			case moduleEnd:
				last.setModuleEnd(System.currentTimeMillis());
				if (!last.isValid()) {
					this.invalidModuleCount++;

					this.fstDataCache = LocalDataStore.buildCacheValue("fst_data_cache", this.fstDataCache, last.toString());
					StatLogger.logDebug("moduleEnd Invalid size:"
							+ invalidModuleCount + "fstDataCache:"
							+ fstDataCache);
					if (this.invalidModuleCount > 100) {
						this.invalidModuleCount = 0;
						flushData(5);
					}
				}
				moduleTracker.remove(last);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 日志文件上传
	 */
	public final boolean uploadLog(String taskId, Object callbackObj,
			boolean isExpectWifiState, boolean isUrgent, boolean onlyUploadLowRateMetrics, boolean onlyUploadHighRateMetrics, boolean hasPermanent, final CloudytraceLogFileUploadListener uploadListener) {

		// With isExpectWifiState set, the matching sample rate (urgent or normal) must be above 0,
		// or false is returned without queuing. Otherwise the task goes to uploadExecutor, and its
		// onReady callback schedules a queued-file upload after a random delay of 0 to 59999 ms.
		// false is also returned if building the task throws.
		if (isExpectWifiState) {
			if (isUrgent && !isUrgentSampled()
					|| (!isUrgent && !isNormalSampled())) {
				return false;
			}
		}
		try {
			LogFileInfo logInfo = new LogFileInfo(StatisticsUtils.currentTimestamp(), taskId,
					isUrgent, onlyUploadLowRateMetrics, onlyUploadHighRateMetrics);
			LogFileUploadTask uploadTask = new LogFileUploadTask(
					cacheStore, getUrl(), getDataSender(),
					logInfo, callbackObj, hasPermanent, new LogFileUploadTask.UploadCallback() {

						@Override
						public final void onReady() {
							scheduleLogUpload(new Random().nextInt((60 * 1000)), uploadListener);
						}
					}, uploadListener);
			uploadExecutor.submit(uploadTask);
		} catch (Exception e) {
			StatLogger.logError(e);
			return false;
		}
		return true;
	}

	public final String getSettingKey() {
		return getSetting().getSettingKey();
	}

	/**
	 * Any positive normal rate counts as sampled; the rate is not compared with a random number
	 * here.
	 */
	public final boolean isNormalSampled() {
		boolean resault = getSetting().getNormalLogRate() > 0;
		StatLogger.logDebug("日志非急时采样率 " + getSetting().getNormalLogRate()
				+ " result:" + (resault ? "采集" : "不采"));
		return resault;
	}

	public final boolean isUrgentSampled() {
		boolean resault = getSetting().getUrgentLogRate() > 0;
		StatLogger.logDebug("日志急时采样率 " + getSetting().getUrgentLogRate()
				+ " result:" + (resault ? "采集" : "不采"));
		return resault;
	}

	public final void setMaxLogSize(long size) {
		// Negative sizes are clamped to 0.
		if (size < 0)
			size = 0;
		maxLogSize = size;
	}

	public final long getMaxLogSize() {
		return this.maxLogSize;
	}

	/**
	 * A null listener is ignored, so a listener set earlier cannot be cleared this way.
	 */
	public final void setListener(
			CloudytraceListener listener) {
		if (listener != null)
			this.listener = listener;
	}

	public final CloudytraceListener getListener() {
		return listener;
	}

	/**
	 * Adds an entry "<datetime>@<page>" to the page trace queue, using the context's class name
	 * when activityName is null. The shared builder is emptied before and after use.
	 */
	public final void recordPageTrace(Context context, String activityName) {
		String currentTime = StatisticsUtils.currentDateTime();
		String currentActivity = activityName == null ? getClassName(context)
				: activityName;
		pageTraceBuilder.setLength(0);
		pageTraceBuilder.append(currentTime).append("@")
				.append(currentActivity);
		pageTraceQueue.offer(pageTraceBuilder.toString());
		pageTraceBuilder.setLength(0);
	}

	/**
	 * 合并运行状态数据
	 */
	private RunData buildRunData(String time) {

		// Uses the same averaging as flushData(2), but the samples are only copied, not cleared,
		// so a crash report does not use them up; with no samples, all rates are 0.
		float avgCpuRate = 0;
		float avgAppCpu = 0;
		String abi = "";
		float avgAppMemory = 0;
		List<RunData> runDataBeanList = null;
		synchronized (pendingRunBeans) {
			runDataBeanList = new ArrayList<RunData>(
					pendingRunBeans);
		}
		RunData newBean = new RunData();
		if (runDataBeanList.size() == 0) {
			newBean.setTime(time);
			newBean.setEndTime(time);
			newBean.setStartTime(lastStartTime);
			newBean.getMetrics().setTotalCpuRate(avgCpuRate);
			newBean.getMetrics().setAppCpuRate(avgAppCpu);
			newBean.getMetrics().setCpuAbi(abi);
			newBean.getMetrics().setAppMemory(avgAppMemory);
		} else {
			for (RunData item : runDataBeanList) {
				avgCpuRate += item.getMetrics().getTotalCpuRate();
				avgAppCpu += item.getMetrics().getAppCpuRate();
				avgAppMemory += item.getMetrics().getAppMemory();
				abi = item.getMetrics().getCpuAbi();
			}
			int size = runDataBeanList.size();
			newBean.setTime(time);
			newBean.setEndTime(time);
			newBean.setStartTime(lastStartTime);
			newBean.getMetrics().setTotalCpuRate(avgCpuRate / size);
			newBean.getMetrics().setAppCpuRate(avgAppCpu / size);
			newBean.getMetrics().setCpuAbi(abi);
			newBean.getMetrics().setAppMemory(avgAppMemory / size);

		}
		return newBean;
	}

	/**
	 * 获取自定义数据的类型标识
	 */
	private static String getValueType(Object customValue) {
		// Type codes are "B" for Boolean, "T" for Calendar and "D" for any Number; strings and
		// every other type give "S".
		String type = "S";
		if (customValue instanceof String) {
			type = "S";
		} else if (customValue instanceof Boolean) {
			type = "B";
		} else if (customValue instanceof Calendar) {
			type = "T";
		} else if (customValue instanceof Number) {
			type = "D";
		}
		return type;
	}

	/**
	 * 保存监控数据到数据库队列
	 */
	private void saveMonitorDataToFile() {
		// Writes only when time, run, http or perf data is non-empty. The record joins all five
		// parts, sysdata first, with "!@!" and goes straight to the sendQueuesys table, because
		// saveDataToFile refuses that type.
		StatLogger.logDebug("--saveMonitorDataToFile--");
		if (!TextUtils.isEmpty(timeData) || !TextUtils.isEmpty(runData)
				|| !TextUtils.isEmpty(httpData) || !TextUtils.isEmpty(perfData)) {
			StringBuffer saveDataBuilder = new StringBuffer(200);
			saveDataBuilder.append("sys_data:").append(sysData)
					.append("!@!run_data:").append(runData)
					.append("!@!http_data:").append(httpData)
					.append("!@!perf_data:").append(perfData)
					.append("!@!time_data:").append(timeData);
			writeData(saveDataBuilder.toString(), "sendQueuesys");
		}
	}


	/**
	 * Same steps for the four socket parts, saved under sendQueueSocket.
	 */
	private void saveSocketDataToFile() {
		StatLogger.logDebug("--saveSocketDataToFile--");
		if (!TextUtils.isEmpty(socketBasicData)
				|| !TextUtils.isEmpty(socketRwData)
				|| !TextUtils.isEmpty(socketExceptionData)
				|| !TextUtils.isEmpty(socketTimeData)) {
			StringBuffer saveDataBuilder = new StringBuffer(200);
			saveDataBuilder.append("sys_data:").append(sysData)
					.append("!@!socket_data_basic:").append(socketBasicData)
					.append("!@!socket_data_rw:").append(socketRwData)
					.append("!@!socket_data_exception:")
					.append(socketExceptionData)
					.append("!@!socket_data_time:").append(socketTimeData);
			writeData(saveDataBuilder.toString(),
					"sendQueueSocket");
		}
	}

	/**
	 * 按类型保存数据到数据库
	 */
	public final long saveDataToFile(String typeData, String type) {
		// An empty payload or the sendQueuesys type returns -1 without writing. Otherwise the
		// record is "sys_data:<sys>!@!<type>:<data>" and insertCapped's result is returned.
		// sysData is built first if it is empty, so the record carries device info.
		StatLogger.logDebug("--saveDataToFile--：" + type
				+ " typeData:" + typeData);
		if (TextUtils.isEmpty(sysData)) {
			sysData = buildSysData();
		}
		if (TextUtils.isEmpty(typeData)) {
			return -1;
		}
		if ("sendQueuesys".equals(type)) {
			return -1;
		}
		StringBuffer saveDataBuilder = new StringBuffer(200);
		saveDataBuilder.append("sys_data:").append(sysData).append("!@!")
				.append(type).append(":").append(typeData);
		return writeData(saveDataBuilder.toString(), type);
	}

	private long writeData(String data, String type) {
		return cacheStore.insertCapped(type, data);
	}

	/**
	 * send data
	 */
	protected final synchronized void sendData() {
		// Synchronized, so overlapping flushes cannot interleave. It rebuilds sysdata, reads the
		// cached strings, and empties each instrumentation list under that list's lock, appending
		// the text under a cache key that the matching upload later removes. Offline, everything
		// goes to the queue tables. Otherwise each non-empty kind gets its own pool task, which
		// uploads, saves to its sendQueue table on failure and removes its key.
		StatLogger.logDebug("sending data ...");
		sysData = buildSysData();
		crashData = cacheStore.getValue("crash_data");
		perfData = cacheStore.getValue("perf_data");
		timeData = cacheStore.getValue("time_data");
		runData = cacheStore.getValue("run_data");
		acsData = cacheStore.getValue("acs_data");
		httpData = buildHttpData();
		httpErrorData = buildHttpErrorData();
		customData = customDataCache;
		fstData = fstDataCache;
		dnsData = cacheStore.getValue("dns_data");
		buildWebViewData();
		buildJsErrorData();
		buildAjaxErrorData();
		ArrayList<BaseBean> codePerfList;
		synchronized (SNInstrumentation.mCodePerfList) {
			codePerfList = new ArrayList<BaseBean>(SNInstrumentation.mCodePerfList);
			SNInstrumentation.mCodePerfList.clear();
		}
		codePerfData = StatisticsUtils.joinList(codePerfList);
		cacheStore.appendValue("code_perf_data", codePerfData);
		buildSocketData();
		// 慢函数数据获取
		ArrayList<BaseBean> slowPerfList;
		synchronized (TraceMachine.mTraceList) {
			slowPerfList = new ArrayList<BaseBean>(TraceMachine.mTraceList);
			TraceMachine.mTraceList.clear();
		}
		slowPerfData = StatisticsUtils.joinList(slowPerfList);
		cacheStore.appendValue("slow_perf_data", slowPerfData);
		buildAdrData();
		StatLogger.logDebug("MonitorData---getMonitorData succese:");
		// ANR entries are joined with a leading "#@#" that is then cut, so A and B give "#@#A#@#B"
		// and then "A#@#B". The first line of the first entry's content is stored as anrTag for
		// the next trace read.
		if (anrList.size() != 0) {
			StringBuffer anrInfoBuilder = new StringBuffer();
			List<AnrInfo> sourceList;
			synchronized (anrList) {
				sourceList = new ArrayList<AnrInfo>(anrList);
				anrList.clear();
			}
			String splitFlag = "#@#";
			for (AnrInfo anrInfo : sourceList) {
				anrInfoBuilder.append(splitFlag).append(anrInfo.toString());
			}
			if (anrInfoBuilder.length() > splitFlag.length()) {
				anrInfoBuilder.delete(0, splitFlag.length());
			}
			if (!sourceList.isEmpty()) {
				String latestInfo = sourceList.get(0).getContent();// 获取第一条ANR数据
				cacheStore.overwriteValue(
						"anrTag",
						latestInfo.split("\n", 2)[0]);
			}
			anrData = anrInfoBuilder.toString();
		}
		connectType = DeviceInfo.getNetworkType(context);
		// Offline: everything is moved to the queue tables and the caches are reset.
		if (DeviceInfo.NetworkType.UNKNOWN.equals(connectType)) {
			saveAllDataToQueue();
			resetAfterSend();
			return;
		}

		// Online and allowed to send: each non-empty kind is uploaded on its own pool task, so the
		// tasks can finish in any order.
		if (canSendData()) {
			// Each upload keeps its own copy of what it sends: a flush that follows at once
			// empties the lists these were built from before the upload runs.
			final String http = httpData;
			Runnable monitorRunnable = new Runnable() {
				@Override
				public final void run() {
					String sysDataString = buildSysData();
					getDataSender();
					// 如果发送失败，则将数据暂存到数据库中
					if (!ReportUploader.reportMonitorData(sysDataString, runData, http,
							perfData, timeData, getUrl())) {
						saveMonitorDataToFile();
					}
					StatLogger.logDebug("--deletesaveddata-run,perf,http,time_data-");
					cacheStore.removeValue("run_data");
					cacheStore.removeValue("perf_data");
					cacheStore.removeValue("http_data");
					cacheStore.removeValue("time_data");
				}
			};
			executor.submit(monitorRunnable);
			if (!TextUtils.isEmpty(crashData)) {
				Runnable runnable = new Runnable() {
					@Override
					public final void run() {
						final String sys = buildSysData();
						getDataSender();
						boolean remState = ReportUploader.reportCrash(sys,
								crashData,
								getUrl());
						StatLogger.logDebug("性能崩溃数据发送-----> " + remState);
						if (!remState) {
							saveDataToFile(crashData,
								"sendQueuecrash");
						}
						StatLogger.logDebug("--deletesaveddata-crash_data-");
						cacheStore.removeValue("crash_data");
					}
				};
				executor.submit(runnable);
			}
			if (!TextUtils.isEmpty(dnsData)) {
				Runnable runnable1 = new Runnable() {
					@Override
					public final void run() {
						final String sys = buildSysData();
						getDataSender();
						boolean remState = ReportUploader.reportDnsHijack(sys,
								dnsData,
								getUrl());
						if (!remState) {
							saveDataToFile(dnsData,
									"sendQueuedns");
						}
						StatLogger.logDebug("--deletesaveddata-dns_data-");
						cacheStore.removeValue("dns_data");
					}
				};
				executor.submit(runnable1);
			}

			if (!TextUtils.isEmpty(customData)) {
				final String custom = customData;
				Runnable runnable1 = new Runnable() {
					@Override
					public final void run() {
						final String sys = buildSysData();
						getDataSender();

						boolean remState = ReportUploader.reportCustom(sys,
								custom,
								getUrl());
						if (!remState) {
							saveDataToFile(custom,
									"sendQueuecus");
						}
						StatLogger.logDebug("--deletesaveddata-custom_data-");
					}
				};
				executor.submit(runnable1);

			}
			if (!TextUtils.isEmpty(jsErrorData)) {
				final String jsErrors = jsErrorData;
				Runnable runnable1 = new Runnable() {

					@Override
					public final void run() {
						String sysData = buildSysData();
						getDataSender();

						boolean isSuccess = ReportUploader.reportJsError(
								sysData, jsErrors,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(jsErrors,
									"sendQueueJs");
						}
						StatLogger.logDebug("--deletesaveddata-jsErrorData-");
						cacheStore.removeValue("jsError");
					}
				};
				executor.submit(runnable1);
			}

			if (!TextUtils.isEmpty(webViewData)) {
				final String webViews = webViewData;
				Runnable runnable1 = new Runnable() {

					@Override
					public final void run() {
						String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader.reportWebView(
								sysData, webViews,
								getUrl());
						StatLogger.logDebug("------isSuccessM-----"
								+ isSuccess);

						if (!isSuccess) {
							saveDataToFile(webViews,
									"sendQueueWebView");
						}
						StatLogger.logDebug("--deletesaveddata-webviewData-");
						cacheStore.removeValue("webviewData");
					}
				};
				executor.submit(runnable1);
			}
			if (!TextUtils.isEmpty(anrData)) {
				Runnable runnable1 = new Runnable() {
					@Override
					public final void run() {
						final String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader.reportAnr(
								sysData, anrData,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(anrData,
									"sendQueueAnr");
						}
						StatLogger.logDebug("--deletesaveddata-ant-");
						// Clearing anrData after the attempt means the next sendData uploads only
						// ANRs read after this one.
						anrData = null;
					}
				};
				executor.submit(runnable1);
			}
			if (!TextUtils.isEmpty(codePerfData)) {
				final String codePerfs = codePerfData;
				Runnable runnable1 = new Runnable() {

					@Override
					public void run() {
						String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader
								.reportCodePerf(sysData, codePerfs,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(codePerfs,
									"sendQueueCodePerf");
						}
						StatLogger.logDebug("--deletesaveddata-codePerf_data-");
						cacheStore.removeValue("code_perf_data");
					}
				};
				executor.execute(runnable1);
			}
			if (!TextUtils.isEmpty(acsData)) {
				Runnable runnable1 = new Runnable() {

					@Override
					public void run() {
						String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader.reportAcs(
								sysData, acsData,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(acsData,
									"sendQueueAcs");
						}
						StatLogger.logDebug("--deletesaveddata-acs_data-");
						cacheStore.removeValue("acs_data");
					}
				};
				executor.execute(runnable1);
			}
			if (!TextUtils.isEmpty(fstData)) {
				final String fst = fstData;
				Runnable runnable1 = new Runnable() {

					@Override
					public void run() {
						String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader.reportFst(
								sysData, fst,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(fst,
									"sendQueueFst");
						}
						StatLogger.logDebug("--deletesaveddata-fst_data-");
					}
				};
				// The modules taken into fstData are cleared here, so the next flush sends only
				// the ones finished after it.
				fstDataCache = "";
				executor.execute(runnable1);
			}
            if (!TextUtils.isEmpty(socketBasicData)
                    || !TextUtils.isEmpty(socketRwData)
                    || !TextUtils.isEmpty(socketExceptionData)
                    || !TextUtils.isEmpty(socketTimeData)) {
			// The four socket strings are copied into an array now, so the task sends this flush's
			// values.
			final String[] sockets = {socketBasicData, socketRwData, socketExceptionData, socketTimeData};
			Runnable socket = new Runnable() {
				@Override
				public final void run() {
					String sysData = buildSysData();
					getDataSender();
					boolean isSuccess = ReportUploader
							.reportSocket(sysData,
							sockets[0], sockets[1], sockets[2],
							sockets[3],
							getUrl());
					if (!isSuccess) {
						saveSocketDataToFile();
					}
					StatLogger.logDebug("--deletesaveddata-socket_data_basic,_rw,_exception,_time-");
					cacheStore.removeValue("socket_data_basic");
					cacheStore.removeValue("socket_data_rw");
					cacheStore.removeValue("socket_data_exception");
					cacheStore.removeValue("socket_data_time");
				}
			};
			executor.submit(socket);
            }
			if (!TextUtils.isEmpty(slowPerfData)) {
				final String slowPerfs = slowPerfData;
				Runnable runnable1 = new Runnable() {

					@Override
					public void run() {
						final String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader
								.reportSlowPerf(sysData,
								slowPerfs,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(slowPerfs,
									"sendQueueSlowPerf");
						}
						StatLogger.logDebug("--deletesaveddata-slowPerf_data-");
						cacheStore.removeValue("slow_perf_data");
					}
				};
				executor.execute(runnable1);
			}
			if (!TextUtils.isEmpty(adrData)) {
				final String adrs = adrData;
				Runnable runnable1 = new Runnable() {

					@Override
					public void run() {
						String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader.reportAdr(
								sysData, adrs,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(adrs,
									"sendQueueAdr");
						}
						StatLogger.logDebug("--deletesaveddata-adr_data-");
						cacheStore.removeValue("adr_data");
					}
				};
				executor.execute(runnable1);
			}
			if (!TextUtils.isEmpty(ajaxErrorData)) {
				final String ajaxErrors = ajaxErrorData;

				Runnable runnable1 = new Runnable() {

					@Override
					public void run() {
						String sysData = buildSysData();
						getDataSender();

						boolean isSuccess = ReportUploader
								.reportAjaxError(sysData, ajaxErrors,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(ajaxErrors,
									"sendQueueAjax");
						}
						cacheStore.removeValue("ajaxError");
						StatLogger.logDebug("--deletesaveddata-AjaxErrorData-");
					}
				};
				executor.submit(runnable1);
			}

			if (!TextUtils.isEmpty(httpErrorData)) {
				final String httpErrors = httpErrorData;
				Runnable runnable1 = new Runnable() {
					@Override
					public final void run() {
						String sysData = buildSysData();
						getDataSender();
						boolean isSuccess = ReportUploader
								.reportAllHttpError(sysData, httpErrors,
								getUrl());
						if (!isSuccess) {
							saveDataToFile(httpErrors,
									"sendQueuecusHttpError");
						}
						cacheStore
								.removeValue("httpError_data");
						StatLogger.logDebug("--deletesaveddata-HttpErrorData-");
					}
				};
				executor.submit(runnable1);
			}

		} else {
			// Online but not allowed to send, for example on mobile data with the wifi-only
			// setting: the data is queued as on the offline path.
			saveAllDataToQueue();
		}
		resetAfterSend();

	}

	/**
	 * 无法发送时，保存数据到数据库队列中
	 */
	private void saveAllDataToQueue() {
		// Saves each kind to its sendQueue table (saveDataToFile skips empty payloads) and clears
		// the matching cache key or field.
		saveMonitorDataToFile();
		StatLogger.logDebug("--deletesaveddata-run_data-");
		cacheStore.removeValue("run_data");
		cacheStore.removeValue("perf_data");
		cacheStore.removeValue("http_data");
		cacheStore.removeValue("time_data");
		saveDataToFile(crashData,
				"sendQueuecrash");
		cacheStore.removeValue("crash_data");
		saveDataToFile(dnsData,
				"sendQueuedns");
		cacheStore.removeValue("dns_data");
		saveDataToFile(customData,
				"sendQueuecus");
		StatLogger.logDebug("--deletesaveddata-custom_data-");
		customDataCache = "";
		saveDataToFile(webViewData, "sendQueueWebView");
		cacheStore.removeValue("webviewData");
		saveDataToFile(jsErrorData, "sendQueueJs");
		cacheStore.removeValue("jsError");
		saveDataToFile(ajaxErrorData, "sendQueueAjax");
		cacheStore.removeValue("ajaxError");
		saveDataToFile(httpErrorData,
				"sendQueuecusHttpError");
		cacheStore.removeValue("httpError_data");
		saveDataToFile(anrData, "sendQueueAnr");
		anrData = null;
		saveDataToFile(codePerfData,
				"sendQueueCodePerf");
		cacheStore.removeValue("code_perf_data");
		saveSocketDataToFile();
        cacheStore.removeValue("socket_data_basic");
        cacheStore.removeValue("socket_data_rw");
        cacheStore.removeValue("socket_data_exception");
        cacheStore.removeValue("socket_data_time");
		saveDataToFile(slowPerfData,
				"sendQueueSlowPerf");
		cacheStore.removeValue("slow_perf_data");
		saveDataToFile(adrData, "sendQueueAdr");
		cacheStore.removeValue("adr_data");
		saveDataToFile(acsData, "sendQueueAcs");
		cacheStore.removeValue("acs_data");
	}

	/**
	 * Assembles device info from the values stored by init, the setters and the handler, plus live
	 * values such as the version code, the build display string and a rooted flag of "1" or "0".
	 */
	public final SysData getSysData() {
		String appKey = cacheStore.getValue("appKey");
		String versionName = cacheStore.getValue("versionName");
		String cellphoneType = cacheStore.getValue("sacellPhoneType");
		String factory = cacheStore.getValue("factory");
		String sdk = cacheStore.getValue("SDK");
		String model = cacheStore.getValue("model");
		String deviceID = cacheStore.getValue("deviceID");
		String ip = cacheStore.getValue("ip");
		String userId = cacheStore.getValue("userId");
		String province = cacheStore.getValue("province");
		String city = cacheStore.getValue("city");
		String longti = cacheStore.getValue("longitude");
		String lati = cacheStore.getValue("latitude");
		String country = cacheStore.getValue("country");
		String street = cacheStore.getValue("street");
		String locationcode = cacheStore.getValue("locationCode");
		String connectType = cacheStore.getValue("connectType");
		String providersName = cacheStore.getValue("providersName");
		String channel = cacheStore.getValue("channel");
		final String resolution = cacheStore.getValue("resolution");
		String processLogInfo = cacheStore.getValue("packageName");
		String openVersionCode = SystemInfo.getVersionCode(context);
		String packageName = context.getPackageName();
		String phone = Build.DISPLAY;
		String statics = DiagnosticUtils.isRooted() ? "1" : "0";
		String ss = String.valueOf(Build.VERSION.SDK_INT);
		return new SysData(appKey, versionName, cellphoneType, factory, sdk, model, deviceID,
				ip, province, city, connectType, providersName, userId, channel,
				sdkVersion, locationcode, resolution, processLogInfo, openVersionCode,
				packageName, phone, statics, ss, longti, lati, country, street);
	}

	/**
	 * 构建SysData数据
	 */
	private String buildSysData() {
		// Returns the SysData string that every upload passes and every queued record embeds.
		SysData curSysData = getSysData();
		if (curSysData == null) {
			return null;
		}
		return curSysData.toString();
	}

	/**
	 * 构建Js error 数据
	 */
	private String buildJsErrorData() {
		// Copies and clears the shared list under its own lock, so new entries start a fresh
		// batch. The joined text is also appended under the jsError key and kept in jsErrorData.
		ArrayList<BaseBean> jsErrorList;
		synchronized (SNInstrumentation.mJsErrorList) {
			jsErrorList = new ArrayList<BaseBean>(SNInstrumentation.mJsErrorList);
			SNInstrumentation.mJsErrorList.clear();
		}
		jsErrorData = StatisticsUtils.joinList(jsErrorList);
		cacheStore.appendValue("jsError", jsErrorData);
		return jsErrorData;
	}

	/**
	 * Same steps for failed HTTP entries, stored under httpError_data.
	 */
	private String buildHttpErrorData() {
		ArrayList<BaseBean> httpErrorList;
		synchronized (SNInstrumentation.mEHttpInfoList) {
			httpErrorList = new ArrayList<BaseBean>(SNInstrumentation.mEHttpInfoList);
			SNInstrumentation.mEHttpInfoList.clear();
		}
		httpErrorData = StatisticsUtils.joinList(httpErrorList);
		cacheStore.appendValue(
				"httpError_data", httpErrorData);
		return httpErrorData;
	}

	/**
	 * Same steps for ajax errors, stored under ajaxError.
	 */
	private String buildAjaxErrorData() {
		ArrayList<BaseBean> ajaxErrorList;
		synchronized (SNInstrumentation.mAjaxErrorData) {
			ajaxErrorList = new ArrayList<BaseBean>(SNInstrumentation.mAjaxErrorData);
			SNInstrumentation.mAjaxErrorData.clear();
		}
		ajaxErrorData = StatisticsUtils.joinList(ajaxErrorList);
		cacheStore.appendValue("ajaxError", ajaxErrorData);
		return ajaxErrorData;
	}

	/**
	 * Same steps for the adr list, stored under adr_data; flushData(4) and sendData both call it.
	 */
	private void buildAdrData() {
		ArrayList<BaseBean> slowPerfList;
		synchronized (TraceMachine.mAdrList) {
			slowPerfList = new ArrayList<BaseBean>(TraceMachine.mAdrList);
			TraceMachine.mAdrList.clear();
		}
		adrData = StatisticsUtils.joinList(slowPerfList);
		cacheStore.appendValue("adr_data", adrData);
	}

	/**
	 * Splits the socket entries into four strings by bean type: BasicData, IoBean, ErrorBean and
	 * CloseBean. Beans of any other type are dropped.
	 */
	private void buildSocketData() {
        List<BaseBean> socketList;
        synchronized (SNInstrumentation.mSocketList) {
            socketList = new ArrayList<BaseBean>(SNInstrumentation.mSocketList);
            SNInstrumentation.mSocketList.clear();
        }

        List<BaseBean> socketInfoList = new ArrayList<BaseBean>();
        List<BaseBean> socketInfoIOList = new ArrayList<BaseBean>();
        List<BaseBean> socketInfoExceptionList = new ArrayList<BaseBean>();
        List<BaseBean> socketInfoCloseList = new ArrayList<BaseBean>();
        for (BaseBean bean : socketList) {
            if (bean instanceof BasicData) {
                socketInfoList.add(bean);
            } else if (bean instanceof IoBean) {
                socketInfoIOList.add(bean);
            } else if (bean instanceof ErrorBean) {
                socketInfoExceptionList.add(bean);
            } else if (bean instanceof CloseBean) {
                socketInfoCloseList.add(bean);
            }
        }
        socketBasicData = StatisticsUtils.joinList(socketInfoList);
        socketRwData = StatisticsUtils.joinList(socketInfoIOList);
        socketExceptionData = StatisticsUtils.joinList(socketInfoExceptionList);
        socketTimeData = StatisticsUtils.joinList(socketInfoCloseList);
        cacheStore.appendValue("socket_data_basic", socketBasicData);
        cacheStore.appendValue("socket_data_rw", socketRwData);
        cacheStore.appendValue("socket_data_exception", socketExceptionData);
        cacheStore.appendValue("socket_data_time", socketTimeData);
    }

	/**
	 * Same steps for WebView entries, stored under webviewData.
	 */
	private String buildWebViewData() {
		ArrayList<BaseBean> webViewInfoList;
		synchronized (SNInstrumentation.mWebViewInfoList) {
			webViewInfoList = new ArrayList<BaseBean>(SNInstrumentation.mWebViewInfoList);
			SNInstrumentation.mWebViewInfoList.clear();
		}
		webViewData = StatisticsUtils.joinList(webViewInfoList);
		cacheStore.appendValue("webviewData", webViewData);
		return webViewData;
	}

	/**
	 * 创建httpData 数据
	 */
	private String buildHttpData() {
		// Joins the two HTTP lists with "#@#" when both are non-empty; otherwise it uses whichever
		// one is non-empty, or "".
		ArrayList<BaseBean> httpInfoList;
		synchronized (SNInstrumentation.mHttpInfoList) {
			httpInfoList = new ArrayList<BaseBean>(SNInstrumentation.mHttpInfoList);
			SNInstrumentation.mHttpInfoList.clear();
		}
		ArrayList<BaseBean> rhttpInfoList;
		synchronized (SNInstrumentation.mRHttpInfoList) {
			rhttpInfoList = new ArrayList<BaseBean>(SNInstrumentation.mRHttpInfoList);
			SNInstrumentation.mRHttpInfoList.clear();
		}
		httpData = "";
		String toDataStringRHttpInfo = StatisticsUtils
				.joinList(httpInfoList);
		String rHttpData = StatisticsUtils.joinList(rhttpInfoList);
		if (!TextUtils.isEmpty(toDataStringRHttpInfo)
				&& !TextUtils.isEmpty(rHttpData)) {
			StringBuilder sbBuilder = new StringBuilder();
			sbBuilder.append(toDataStringRHttpInfo);
			sbBuilder.append("#@#");
			sbBuilder.append(rHttpData);
			httpData = sbBuilder.toString();
		} else if (!TextUtils.isEmpty(toDataStringRHttpInfo)) {
			httpData = toDataStringRHttpInfo;
		} else if (!TextUtils.isEmpty(rHttpData)) {
			httpData = rHttpData;
		}
		cacheStore.appendValue("http_data", httpData);
		return httpData;
	}

	/**
	 * lastStartTime is cleared only after a mode-2 send, which lets the next onResume run its full
	 * start steps again.
	 */
	private void resetAfterSend() {
		// 发送后将数据源清空
		customDataCache = "";
		if (sendMode == 2) {
			lastStartTime = "";
		}

	}

	/**
	 * Parses the queue's string form, which for a standard collection looks like "[t1@A, t2@B]".
	 * The first character is dropped, the text is split on ", " and the trailing "]" is cut from
	 * the last piece. That gives {"t1@A;t2@B", "t2@B"}: the whole trail joined with ';', then the
	 * last page. An empty queue gives {"", ""}.
	 */
	public final String[] getPageTraces() {
		String[] pageTraceArray = new String[] { "", "" };
		StringBuffer buffer = new StringBuffer();
		if (!pageTraceQueue.isEmpty()) {
			String traceInfoString = pageTraceQueue.getQueue().toString();

			String[] traceString = traceInfoString.substring(1)
					.split("\\, ");
			if (traceString != null && traceString.length > 0) {
				for (int i = 0; i < traceString.length; i++) {
					if (i == traceString.length - 1) {
						traceString[i] = traceString[i].substring(0,
								traceString[i].length() - 1);
						pageTraceArray[1] = traceString[i];
					}
					buffer.append(';');
					buffer.append(traceString[i]);
				}
				pageTraceArray[0] = buffer.toString().substring(1);
			}
		}
		return pageTraceArray;
	}

	/**
	 * null and "" are returned unchanged. Otherwise a CrashData is filled with the page trail; the
	 * name, reason and thread from a "name|reason|thread" string (other shapes leave them unset);
	 * run metrics; orientation; free storage; battery; charging state; and the user log. Its
	 * string form is returned.
	 */
	public final String buildCrashData(String runException) {
		if (runException == null) {
			StatLogger.logDebug("--activity-crash_data-" + runException);
			return runException;
		}

		if (runException.equals("")) {
			StatLogger.logDebug("--activity-crash_data-" + runException);
			return runException;
		}
		CrashData curCrashData = new CrashData();
		String[] traces = getPageTraces();
		curCrashData.setPageTrace(traces[0]);
		curCrashData.setLastPage(traces[1]);

		cacheStore.removeValue("pageTrace");
		String[] exceptionvalurs = runException.split("\\|");
		if (exceptionvalurs.length == 3) {

			String crashname = exceptionvalurs[0];
			String crashReson = exceptionvalurs[1];
			String threadCrashName = exceptionvalurs[2];
			curCrashData.setCrashName(crashname);
			curCrashData.setCrashReason(crashReson);
			curCrashData.setThreadName(threadCrashName);
		}
		// 获取设备信息
		cpuModel = Build.HARDWARE;
		cpuAbi = Build.CPU_ABI;

		RunData newBean = buildRunData(StatisticsUtils.currentTimestamp());
		String message = newBean.toString();
		String[] crashinfo = message.split("\\|");
		curCrashData.setStartTime(lastStartTime);
		if (crashinfo != null && crashinfo.length > 0) {
			// runInfo is the fourth '|'-separated field of the averaged run record's string, or ""
			// when the string has fewer fields.
			if (crashinfo.length > 3) {
				curCrashData.setRunInfo(crashinfo[3]);
				String cpuname = String.valueOf(getCpuRate());
				curCrashData.setCpuRate(cpuname);
				curCrashData.setCpuAbi(cpuAbi);
				curCrashData.setAppMemory(String.valueOf(appMemory));
			} else {
				curCrashData.setRunInfo("");
				String cpuname = String.valueOf(getCpuRate());
				curCrashData.setCpuRate(cpuname);
				curCrashData.setCpuAbi(cpuAbi);
				curCrashData.setAppMemory(String.valueOf(appMemory));
			}
		}
		String oldTrace = CrashHandler.getCrashInfo();
		String newTrace = oldTrace;
		curCrashData.setCrashInfo(newTrace);
		oldTrace = "";

		StatisticsService service = getInstance();
		// The window manager is cached on the singleton, and a width greater than the height
		// counts as landscape.
		if (service.windowManager == null) {
			service.windowManager = (WindowManager) service.context
					.getSystemService(Context.WINDOW_SERVICE);
		}
		WindowManager wm = service.windowManager;
		/** 横屏或竖屏 */
		String phoneDir = wm.getDefaultDisplay().getWidth() > wm
				.getDefaultDisplay().getHeight() ? "横屏" : "竖屏";
		curCrashData.setOrientation(phoneDir);
		curCrashData.setCpuModel(cpuModel);
		/** 获取剩余存储空间 */
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		curCrashData.setAvailableStorage(String.valueOf(availableBlocks
				* blockSize / 1024L));

		curCrashData.setBatteryLevel(batteryLevel);
		curCrashData.setCharging(String.valueOf(charging));

		BoundedQueue<String> queue = CloudytraceLog.getUserLog();
		if (queue != null && !queue.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			// The user log lines are joined with newlines, the last newline is cut, the text is
			// Base64-encoded, and the queue is cleared so the same lines are not attached to the
			// next crash.
			for (String string : (Queue<String>) queue.getQueue()) {
				sb.append(string).append("\n");
			}
			if (sb.length() > 0) {
				sb.delete(sb.length() - 1, sb.length());
			}
			String log = StatisticsUtils.encodeBase64(sb.toString());
			curCrashData.setUserLog(log);
			queue.clear();
		} else {
			curCrashData.setUserLog("");
		}

		String crashdData = curCrashData.toString();
		StatLogger.logDebug("--activity-crash_data-" + crashdData);
		return crashdData;
	}

	/**
	 * 获取cpu的占用率
	 */
	private float getCpuRate() {
		// Returns app CPU time as a percentage of total CPU time measured from the baselines; 50
		// app units over 1000 total units gives 5.0.
		long cpuTime = DeviceInfo.getAppCpuTime()
				- startProcessCpuTime;

		long totalTime = DeviceInfo.getTotalCpuTime()
				- startTotalCpuTime;
		float r = 100 * ((float) cpuTime) / ((float) totalTime);

		return r;

	}

	/**
	 * 构建自定义数据格式
	 */
	private static String formatCustomValue(Object customValue, String customType) {
		// Strings pass through, and are Base64-encoded when the type is "ERROR" in any letter
		// case; numbers use String.valueOf. A HashMap becomes "key:value:typeCode" entries joined
		// by "#$#": {a=1} gives "#$#a:1:D", and cutting the first three characters leaves "a:1:D".
		// Calendar values are written as yyyyMMddHHmmssSSS with code "T". Any other type gives "".
		String value = "";
		StringBuffer sb = new StringBuffer(100);
		if (customValue instanceof String) {
			value = (String) customValue;
			if ("ERROR".equalsIgnoreCase(customType)) {
				value = StatisticsUtils.encodeBase64(value);
			}
		} else if (customValue instanceof Number) {
			value = String.valueOf(customValue);

		} else if (customValue instanceof HashMap) {
			HashMap<?, ?> data = ((HashMap<?, ?>) customValue);
			for (Map.Entry<?, ?> entry : data.entrySet()) {
				Object key = entry.getKey();
				Object valueObject = entry.getValue();
				if (key instanceof String && !(valueObject instanceof Calendar)) {
					if ("ERROR".equalsIgnoreCase(customType)) {
						sb.append("#$#")
								.append((String) key)
								.append(":")
								.append(StatisticsUtils.encodeBase64(String
										.valueOf(valueObject)))
								.append(":").append(getValueType(valueObject));
						continue;
					}
					sb.append("#$#").append((String) key).append(":")
							.append(valueObject).append(":")
							.append(getValueType(valueObject));

				} else {
					Calendar calendar = (Calendar) valueObject;
					sb.append("#$#")
							.append(key)
							.append(":")
							.append(new SimpleDateFormat("yyyyMMddHHmmssSSS")
									.format(calendar.getTimeInMillis()))
							.append(":").append(getValueType(valueObject));
				}
			}
			value += sb.toString();
			if (value.length() != 0) {
				value = value.substring(3, value.length());
			}
		} else {
			StatLogger.logDebug("未知数据类型过滤统计");
		}
		return value;

	}


	/**
	 * 判断是否发送数据
	 */
	private boolean canSendData() {
		// Updates connectType as a side effect. Returns false when offline, or when not on wifi
		// and the setting asks for wifi only.
		connectType = DeviceInfo.getNetworkType(context);

		if (DeviceInfo.NetworkType.UNKNOWN.equals(connectType)) {
			StatLogger.logDebug("当前是无网状态无法发送数据:" + connectType);
			return false;
		}

		if (!connectType.equals(DeviceInfo.NetworkType.NETWORK_WIFI)) {
			if (getSetting().isWifiOnly()) {
				StatLogger.logDebug("App设置仅在wifi下发送，当前网络状态不符合" + connectType);
				return false;
			}
		}
		return true;

	}

	public static String getCrashTag() {
		return "Statistics_sdk_crash";

	}

	/**
	 * 获取是否统计信息
	 */
	public final boolean isCollectEnabled() {
		return collectEnabled;

	}

	/**
	 * 设置是否统计信息
	 */
	public final void setCollectEnabled(boolean enabled) {
		this.collectEnabled = enabled;

	}

	public final void setNativeCrashEnabled(boolean enabled) {
		this.nativeCrashEnabled = enabled;
	}

	/** false 时保留本地已保存的采样设置，不用服务端返回的设置覆盖 */
	public final void setUpdateRatio(boolean updateRatio) {
		this.updateRatio = updateRatio;
	}

	public final boolean isUpdateRatio() {
		return updateRatio;
	}

	public final void setSessionIdEnabled(boolean enabled) {
		this.sessionIdEnabled = enabled;
	}

	/**
	 * settingJson is read from the store while it is empty and kept after that, but
	 * SdkSetting.parse runs on every call.
	 */
	public final SdkSetting getSetting() {
		if (TextUtils.isEmpty(settingJson) && cacheStore != null) {
			settingJson = cacheStore.queryValue("setting", null);
		}
		return SdkSetting.parse(settingJson);
	}

	public final MainHandler getHandler() {
		return handler;
	}

	public final ProcessInfo getProcessInfo() {
		return processInfo;
	}

	public final boolean isSessionStarted() {
		return sessionStarted;
	}

	public final ReportUploader getDataSender() {
		return ReportUploader.getInstance(context);
	}

	/**
	 * Loads the stored "url", with a default of "1", when no value is set yet.
	 */
	public final String getUrl() {
		if (TextUtils.isEmpty(urlParam)) {
			urlParam = cacheStore.queryValue("url", String.valueOf(1));
		}
		return urlParam;
	}

	public final String buildZipName(String name) {
		String timeStr = StatisticsUtils.currentTimestamp();
		return timeStr + "_" + getSysData().getFileNameTag() + "_"
				+ new Random().nextInt(10) + "_" + name + ".zip";
	}

	public final String buildDefaultZipName() {
		String timeStr = StatisticsUtils.currentTimestamp();
		return timeStr + "_" + getSysData().getFileNameTag() + "_"
				+ new Random().nextInt(10) + ".zip";
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Drops the task without any error when init has not yet created the pool.
	 */
	public final void submitTask(Runnable runnable) {
		if (executor != null) {
			executor.submit(runnable);
		}
	}

	/**
	 * 延迟触发排队日志文件上传
	 */
	private void scheduleLogUpload(int delay, CloudytraceLogFileUploadListener uploadListener) {
		// Removing any pending message 14 first leaves only the latest request scheduled, carrying
		// its own listener, so an earlier listener is replaced.
		Message message = Message.obtain(handler, 14, uploadListener);
		handler.removeMessages(14);
		handler.sendMessageDelayed(message, delay);
	}

	/**
	 * 内置接收广播，实现接收SESSON广播发送数据
	 */
	public class ProgressBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Ignores intents for other packages. For the session-end action it calls flushData(2)
		 * when the sender's pid is this process or the app is in the background; a missing pid
		 * extra reads as -1.
		 */
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			String pkg = i.getPackage();
			int pid = i.getIntExtra("process_pid", -1);
			if (!c.getApplicationContext().getPackageName().equals(pkg)) {
				return;
			}
			if (action.equals(START_STATISTIC_ACTION)) {
				if ((pid == android.os.Process.myPid())
						|| (SystemInfo.isAppInBackground(c)))
					flushData(2);
			}
		}
	}

	/**
	 * 监听网络和电量变化
	 */
	public class ConnBroadcastReceiver extends BroadcastReceiver {
		/**
		 * A connectivity change stores the new type and posts message 11 after 2 seconds unless
		 * one is already pending, so a burst of changes resends the queued data once. It also
		 * refreshes the ISP mark and reschedules a queued log upload in 60 seconds. A battery
		 * change updates the level and charging state.
		 */
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();

				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					connectType = DeviceInfo.getNetworkType(StatisticsService.this.context);
					cacheStore.overwriteValue("connectType", connectType);
					if (!handler
							.hasMessages(11)) {
						handler.sendEmptyMessageDelayed(
								11,
								2000);
					}
					networkType = DeviceInfo.getISPMark(StatisticsService.this.context);
					GlobalContext.networkChange(connectType);
					scheduleLogUpload(60000, null);
				} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

					// level 当前电量
					// scale 最大总电量
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
							-1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
							-1);
					double currentLevel = -1.0f; // 如果无法获取电量情况，置为-1
					// The level is a percentage with one decimal: level 3 of scale 4 gives 75.0,
					// and missing extras give "-1.0".
					if (level >= 0 && scale > 0) {
						currentLevel = (level * 100.0f) / scale;
					}
					DecimalFormat format = new DecimalFormat("0.0");
					batteryLevel = format.format(currentLevel); // 当前电量
					// 充电状态
					int isChanging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
							BatteryManager.BATTERY_STATUS_UNKNOWN); // 电池充电状态
					boolean isCharging = (isChanging == BatteryManager.BATTERY_STATUS_CHARGING);
					if (isCharging) {
						charging = 1;
					} else {
						charging = 0;
					}

				}
			} catch (Throwable t) {
				StatLogger.logDebug("localThrowable:" + t.getMessage());
			}

		}
	}

	/**
	 * Handle Message
	 */
	public final class MainHandler extends Handler {

		public MainHandler() {
		}

		/**
		 * Dispatches on msg.what on the looper of the thread that ran init. Codes 6 and 7 carry
		 * location strings, several codes lead to flushData(1), 8 uploads sysdata, 11 resends the
		 * queued tables, 13 and 16 flush modes 4 and 7, and 14 uploads queued log files.
		 */
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			/*
			 * 地区查询失败
			 */
			if (msg.what == 7) {
				// Only a non-empty code is stored before the failure is logged.
				String s = (String) msg.obj;
				if (!TextUtils.isEmpty(s)) {
					cacheStore.overwriteValue("locationCode", s);
				}
				StatLogger.logError("GET_LOCATION_FAIL");
				return;
			}

			/*
			 * 地区查询
			 */
			if (msg.what == 6) {

				// Expects "province&city&code"; any other number of parts is ignored, and an empty
				// part keeps the stored value.
				String result = (String) msg.obj;

				String city = null;
				String province = null;
				String locationcode = null;
				String[] locationInfos = result.split("&");
				if (locationInfos.length == 3) {
					province = locationInfos[0];
					city = locationInfos[1];
					locationcode = locationInfos[2];
					if (!TextUtils.isEmpty(city)) {
						cacheStore.overwriteValue("city", city);
					}
					if (!TextUtils.isEmpty(province)) {
						cacheStore.overwriteValue("province", province);
					}
					if (!TextUtils.isEmpty(locationcode)) {
						cacheStore.overwriteValue("locationCode", locationcode);
					}
					StatLogger.logDebug("StatisticsService province "
							+ province + " city " + city + " locationCode "
							+ locationcode);
				}
				return;
			}
			// All of these codes lead to the same regular send.
			if (msg.what == 1
					|| msg.what == 2
					|| msg.what == 3
					|| msg.what == 5
					|| msg.what == 10
					|| msg.what == 9
					|| msg.what == 48) {
				flushData(1);
				return;
			}
			/*
			 * 定时上报sys_data
			 */
			if (msg.what == 8) {
				Runnable runnable1 = new Runnable() {
					@Override
					public final void run() {
						String sysDataString = buildSysData();
						boolean isSuccess = getDataSender()
								.uploadSysData(sysDataString, getUrl());
						StatLogger.logDebug("app get setting per 10min---sys_data upload success="
								+ isSuccess);
					}
				};
				executor.submit(runnable1);

				return;
			}

			// 网络变化后发送残留数据，onResume已触发时跳过
			if (msg.what == 11) {
				// Message 15 stays pending for 5 seconds after a later onResume, which has already
				// resent the queued data, so skipping here keeps it from being resent twice.
				if (hasMessages(15)) {
					StatLogger.logInfo("onResume时已启动残留数据采集，无需再通过网络变化触发");
					return;
				}
				StatLogger.logDebug("MSG_SEND_REMAIN_DATA_WHEN_WIFI handle");
				sendQueuedData();
				return;
			}
			if (msg.what == 13) {
				flushData(4);
				return;
			}
			/*
			 * 日志上传时调用
			 */
			if (msg.what == 14) {
				CloudytraceLogFileUploadListener uploadListener = null;
				if ((msg.obj != null)
						&& ((msg.obj instanceof CloudytraceLogFileUploadListener)))
					uploadListener = (CloudytraceLogFileUploadListener) msg.obj;
				// The listener travels in msg.obj; anything that is not a listener is treated as
				// no listener.
				QueueLogFileUploader logFileUploader = new QueueLogFileUploader(
						cacheStore, getUrl(), getDataSender(),
						uploadListener);
				sendIfPending(logFileUploader, true);
				return;
			}
			if (msg.what == 16) {
				flushData(7);
			}
		}

	}

	// 创建收集CPU使用率的线程
	private final class MonitorThread extends Thread {
		/**
		 * Each pass reads the CPU counters, memory and wifi strength, sleeps 60 seconds, and turns
		 * the counter differences into app and total CPU rates. A sample is kept only if running
		 * is still true after the sleep. Every 10th kept sample, about every 10 minutes, sends
		 * message 8 to upload sysdata when session ids are enabled. An interrupt during the sleep
		 * is swallowed, and the loop checks running again.
		 */
		@Override
		public final void run() {
			int timeCount = 0;
			while (running) {
				try {
					float totalCpuTime1 = DeviceInfo.getTotalCpuTime();
					float processCpuTime1 = DeviceInfo.getAppCpuTime();
					Debug.MemoryInfo mi = new Debug.MemoryInfo();
					Debug.getMemoryInfo(mi);
					StatLogger.logDebug("---getAppMemory called---appMemory="
							+ mi.getTotalPss());
					appMemory = mi
							.getTotalPss();
					networkOperator = DeviceInfo.getWifiStrength(context);
					/**
					 * 获取设备信息
					 */
					cpuModel = Build.HARDWARE;
					cpuAbi = Build.CPU_ABI;

					Thread.sleep(60000);
					float totalCpuTime2 = DeviceInfo.getTotalCpuTime();
					float processCpuTime2 = DeviceInfo.getAppCpuTime();
					// The app rate is the app's share of total CPU time over the minute: an app
					// difference of 30 over a total difference of 600 gives 5.0.
					float cpuRate = 100
							* (processCpuTime2 - processCpuTime1)
							/ (totalCpuTime2 - totalCpuTime1);
					float cpuRateTotal = (100 * (totalCpuTime2 - totalCpuTime1) / 60000);

					RunData mNewBean = new RunData();
					mNewBean.getMetrics().setAppCpuRate(
							cpuRate);
					mNewBean.getMetrics().setAppMemory(appMemory);
					mNewBean.getMetrics().setCpuAbi(cpuAbi);
					mNewBean.getMetrics().setTotalCpuRate(cpuRateTotal);
					if (running) {
						timeCount++;
						if (timeCount >= 10 && sessionIdEnabled) {
							timeCount = 0;
							handler.sendEmptyMessage(8);
						}

						synchronized (pendingRunBeans) {
							pendingRunBeans.add(mNewBean);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
