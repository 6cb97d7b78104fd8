/*
 * Gathers device, app and network details in init, records user activity (pages, searches, orders,
 * registrations, custom events, performance and HTTP samples) into ConfigStore as delimited
 * strings, and turns them into upload payloads when a session starts or ends. getInstance hands
 * out one shared instance, and init must run before the other instance methods because it sets the
 * store and context they all use. onActivityResume starts a session when none is running, and
 * changeSessionType or onSessionEnd closes it. At that point buildSysInfo, buildAppInfo and
 * buildHttpData build the payloads. When online, background tasks receive this manager; when
 * offline, the payloads go into capped send queues that the next session start drains.
 */
package com.mivaro.statistics.tools;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.mivaro.statistics.model.StatisticsRecord;
import com.mivaro.statistics.net.DataUploader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class StatisticsManager {
    String queuedSysInfo;
    String queuedTimeData;
    String queuedPerfData;
    String queuedHttpData;
    String queuedData;
    String queuedAppInfo;
    String queuedJsonInfo;
    String queuedRunData;
    String totalMemory;
    /** 事件记录 */
    int customEventCount = 0;
    /** 性能指标记录 */
    int perfEventCount = 0;
    /** 会话进行中标志，会话结束时置为 false */
    boolean reportingEnabled = true;
    /**
     * Per-session samples of CPU and memory figures, shared statically. saveRunData averages them
     * when a session ends and then empties the list.
     */
    public static List<PerfRecord> runMetrics = new ArrayList<>();
    public static String lastSignal = "";
    /** 上报方式 */
    private int reportMode = 2;
    /** Activity 切换成后台标志 */
    private boolean inBackground = false;
    // 活动开始时间
    private String activeStartTime = "";
    // 活动结束时间
    private String activeEndTime = "";
    // 默认为Android 手机
    private String cellPhoneType = "android";
    private String deviceId = "";
    private String channel = "";
    /** 设备型号 */
    private String deviceModel = "";
    /** 应用版本名 */
    private String versionName = "";
    /** 应用名称 */
    private String appName = "";
    /** 操作系统版本 （如：2.2） */
    private String osVersion = "";
    /** 运营商名称 */
    private String providerName = "";
    /** 手机厂商 */
    private String manufacturer;
    private String ipAddress = "";
    private PackageManager mPackageManager;
    private WindowManager wm;
    /**
     * Passed to the Dispatcher that init creates when positioning is enabled.
     */
    private Handler mHandler = new LocationMessageHandler(this);
    /** 日志标签 */
    public static String logTag = "--------苏宁统计----------";
    /** 存储SDK相关参数的实例 */
    ConfigStore store;
    // 服务器地址
    String urlType = "1";

    String appInfo;
    String crashData;
    String perfData;
    String timeData = "";
    String runData;
    String httpData;
    String customData;

    DataUploader uploader;
    public Context context;
    // 网络类型
    public String connectType;

    /** 应用Key */
    private String appKey = "";
    /** 统计SDK的版本 */
    private String sdkVersion = "1.0.2";
    // sessionID保存为字符串
    private String sessionId = "";
    // 城市、省份
    String city = "";
    String province = "";
    /**
     * Set to "R" by setLandingPage and back to "G" by logout, and persisted under "landType" each
     * time, so buildSysInfo reports the latest state.
     */
    private String landType = "G";// G 或 R
    // ms
    private String msNumber = "";
    // 跳转页面名称
    private String landName = "";
    // 屏幕分辨率
    private String resolution;
    // 经纬度
    private String latitudeLongitude;
    int carrierType;
    String sysInfo;
    String jsonInfo;
    // 页面队列
    private List<String> pageQueue;
    private Thread monitorThread;
    // android ID
    private String androidId;
    /**
     * An empty value means no session is running. onActivityResume starts a session only then, and
     * saveRunData and the "useinfo" records use it as the session start.
     */
    private String sessionStartTime = "";
    /**
     * 1 means a session is starting and any other value means it is ending. clearCachedData drops
     * session-level data only when the value is not 1.
     */
    private int sessionType = 1;
    private String previousVersionName;
    private String currentActivity;
    private static PhoneStateListener phoneStateListener;

    public static boolean enabled = true;
    private Dispatcher dispatcher;
    /** 单例模式SDK实例 */
    private static StatisticsManager instance;
    /**
     * Stamped onto page, search, register, order and custom-event records. flushPages advances it
     * once per page, and setSessionId resets it to 1.
     */
    private int sequence = 1;
    float memoryUsage;
    private TelephonyManager telephonyManager;
    ActivityManager activityManager;
    private WifiManager wifiManager;
    /**
     * Percent chance, from 0 to 100, that buildHttpData keeps each record from the first
     * instrumentation list. rHttpSampleRate does the same for the second list.
     */
    private static int httpSampleRate = 60;
    private static int rHttpSampleRate = 30;
    private CrashHandler crashHandler;

    /**
     * 获取SDK的实例
     * 
     * @return StatisticsManager
     */
    public static StatisticsManager getInstance() {
	// The instance is built on the first call, and building it also installs the crash handler
	// through the constructor.
	if (instance == null) {
	    instance = new StatisticsManager();
	}
	return instance;
    }

    /**
     * Each construction creates and installs a new CrashHandler, so a second instance built
     * outside getInstance installs another one.
     */
    public StatisticsManager() {
	/** 初始化系统异常观察者 */
	this.crashHandler = new CrashHandler();
	/** 单例模式获取异常处理类的实例，并开始监听异常 */
	this.crashHandler.install();
	pageQueue = new ArrayList<String>();
    }

    /**
     * Collects device, app, carrier, network, screen and channel details and persists them under
     * the store keys that buildSysInfo and buildAppInfo read back later. Repeated calls replace
     * the store and refresh every value but keep the existing uploader and dispatcher.
     */
    public final void init(boolean enablePositioning, Context context) {
	this.store = new ConfigStore(context);
	this.context = context;
	if (this.uploader == null) {
	    this.uploader = new DataUploader(context);
	}
	// enablePositioning 为 true 时开启定位
	if (enablePositioning && this.dispatcher == null) {
	    this.dispatcher = new Dispatcher(this.mHandler);
	    new LocationRequestThread(this.dispatcher).start();
	}
	// Must come after the store is assigned, because getDeviceId writes "androidID" into it.
	this.deviceId = getDeviceId(context);
	String deviceModel = Build.MODEL;
	String manufacturer = Build.MANUFACTURER;
	// Manufacturer and model are joined with no separator.
	this.deviceModel = manufacturer + deviceModel;
	this.ipAddress = getIpAddress();
	this.versionName = getVersionName();
	this.appName = getAppName();
	this.osVersion = Build.VERSION.RELEASE;

	/** 获取运营商信息 */
	TelephonyManager telephony = getTelephonyManager();
	// 读取运营商
	String imsi = telephony.getSubscriberId();
	// A null subscriber id gives carrierType -1. A non-null id that matches none of the prefixes
	// keeps the name "其他" and leaves carrierType at its previous value, which is 0 on a fresh
	// instance.
	String name = "其他";
	if (imsi == null) {
	    this.carrierType = -1;
	}
	else {
	    if ((imsi.startsWith("46000")) || (imsi.startsWith("46002"))) {
		name = "移动";
		this.carrierType = 1;
	    }
	    else if (imsi.startsWith("46001")) {
		name = "联通";
		this.carrierType = 2;
	    }
	    else if (imsi.startsWith("46003")) {
		name = "电信";
		this.carrierType = 3;
	    }
	    Log.v(logTag, "mark==" + this.carrierType + "  IMSI=" + imsi);
	}
	this.providerName = name;

	// 手机厂商
	this.manufacturer = Build.MANUFACTURER;
	/** 是否连接网络 */
	this.connectType = isNetworkConnected() ? this.connectType : "";
	/** 获取上次保存的信息 */
	this.channel = store.getValue("channel");
	// If store.getValue returns an empty string, the device type falls back to "android" on the
	// next line.
	this.cellPhoneType = store.getValue("cellPhoneType");
	/** 如果上次没有保存值，则为安卓值 */
	if (this.cellPhoneType.equals("")) {
	    this.cellPhoneType = "android";
	}

	/** 获取屏幕分辨率 */
	/** WindowsManager */
	if (this.wm == null) {
	    this.wm = (WindowManager) this.context.getSystemService("window");

	}
	Display d = this.wm.getDefaultDisplay();// 为获取屏幕宽、高
	DisplayMetrics dm = new DisplayMetrics();
	// Up to API 13, the size comes straight from getMetrics. Later versions first try the "real"
	// size parsed out of the display's text description.
	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    d.getMetrics(dm);
	    this.resolution = (dm.widthPixels + "x" + dm.heightPixels);
	    Logger.logError("version <= 13宽：" + dm.widthPixels + "，高：" + dm.heightPixels);
	}
	else {
	    // 优先从 Display 的描述信息中解析实际（real）分辨率
	    String info = d.toString();
	    Logger.logError("info:" + info);
	    // Depends on the text of Display.toString. If the word "real" is not present, the code
	    // falls back to getMetrics as on older versions.
	    if (info.contains("real")) {
		// The part that starts at "real", e.g. "real 1080 x 1920", gives "1080x1920".
		String realPart = info.substring(info.indexOf("real")).split(",")[0];
		this.resolution = realPart.replace("real", "").replace(" ", "");
	    }
	    else {
		d.getMetrics(dm);
		this.resolution = (dm.widthPixels + "x" + dm.heightPixels);
	    }
	}

	// The channel is chosen in this order: the stored value, then the manifest meta-data value,
	// then the constant "11000" when both are empty or the lookup throws.
	if ((this.channel == null) || (this.channel.equals(""))) {
	    try {
		this.channel = getChannelFromMeta();
		if ((this.channel == null) || (this.channel.equals(""))) {
		    this.channel = "11000";
		}
	    }
	    catch (Exception e) {
		this.channel = "11000";
	    }
	}
	if ((this.cellPhoneType == null) || (this.cellPhoneType.equals(""))) {
	    this.cellPhoneType = "android";
	}
	/** 上述步骤就是获取基本信息 */
	/** 通过屏幕对角线尺寸（英寸）判断是平板还是手机 */
	Context appContext = context.getApplicationContext();
	WindowManager windowManager = (WindowManager) appContext.getSystemService("window");
	Display display = windowManager.getDefaultDisplay();

	DisplayMetrics metrics = new DisplayMetrics();
	display.getMetrics(metrics);
	// Takes the diagonal from the pixel counts and dpi, then divides by density and rounds.
	// Example: 1080x1920 at 480 dpi gives sides of 2.25 and 4.0, a diagonal of about 4.59, divided
	// by density 3.0 gives 1.53, rounded to 2. That is below 5, so the device is recorded as a
	// phone.
	double sqrtIn = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2.0D) + Math.pow(metrics.heightPixels / metrics.ydpi, 2.0D));
	float inches = Math.round(sqrtIn / metrics.density);
	boolean isPad = inches >= 5.0D;
	if (isPad) {
	    // Stored under "sacellPhoneType", not "cellPhoneType". buildAppInfo reads this key as the
	    // device type, while buildSysInfo reads "cellPhoneType".
	    store.putValue("sacellPhoneType", "平板");
	}
	else {
	    store.putValue("sacellPhoneType", "手机");
	}

	/** 保存获取的信息 */
	store.putValue("resolution", this.resolution);
	store.putValue("connectType", this.connectType);
	store.putValue("factory", this.manufacturer);
	store.putValue("deviceID", this.deviceId);
	store.putValue("model", this.deviceModel);
	store.putValue("ip", this.ipAddress);
	store.putValue("versionName", this.versionName);
	store.putValue("packageName", this.appName);
	store.putValue("SDK", this.osVersion);
	store.putValue("providersName", this.providerName);
	store.putValue("cellPhoneType", this.cellPhoneType);
	store.putValue("channel", this.channel);
	store.putValue("landType", this.landType);
    }

    /**
     * Default is 2. getReportMode exposes it, and nothing in this class branches on it.
     */
    public final void setReportMode(int mode) {
	this.reportMode = mode;
    }

    /**
     * Static, so the rate applies to every instance and to the next buildHttpData call.
     */
    public static void setHttpSampleRate(int rate) {
	httpSampleRate = rate;
    }

    public static void setRHttpSampleRate(int rate) {
	rHttpSampleRate = rate;
    }

    /** 设置渠道名 */
    public final void setChannel(String channelName) {
	this.channel = channelName;
	store.putValue("channel", channelName);
    }

    public final void setCellPhoneType(String type) {
	this.cellPhoneType = type;
	store.putValue("cellPhoneType", type);
    }

    /** 注销登录 */
    public final void logout() {
	Logger.logError("setLogout--G");
	this.landType = "G";
	store.putValue("landType", this.landType);
    }

    /**
     * Stored as a decimal string and read back into urlType on every resume and session change.
     */
    public final void setUrl(int url) {
	store.putValue("url", String.valueOf(url));
    }

    /**
     * The event is dropped when any argument is null. The stored format is
     * "pageName|key$@$id|value$@$sequence".
     */
    public final void onCustomEvent(String pageName, String key, String value) {
	if ((pageName != null) && (key != null) && (value != null)) {
	    store.appendValue("customevent", pageName + "|" + key + "$@$id|" + value + "$@$" + this.sequence);
	}
    }

    /**
     * Null keywords and resultNumber become "", but a null categoryWord is concatenated as the
     * text "null". Example record: "ts|shoes|20|sport|3", where ts is the current timestamp.
     */
    public final void onSearch(String keywords, String resultNumber, String categoryWord) {
	String autoSc = TimeUtil.currentTimestamp();
	if (keywords == null) {
	    keywords = "";
	}
	if (resultNumber == null) {
	    resultNumber = "";
	}
	Logger.logError("---setSearch----");
	store.appendValue("search", autoSc + "|" + keywords + "|" + resultNumber + "|" + categoryWord + "|" + this.sequence);
    }

    /**
     * Null membership numbers become "". The record is timestamp|number|sequence.
     */
    public final void onRegister(String membershipNumber) {
	String autoRegister = TimeUtil.currentTimestamp();
	if (membershipNumber == null) {
	    membershipNumber = "";
	}
	store.appendValue("register", autoRegister + "|" + membershipNumber + "|" + this.sequence);
    }

    public final void onOrder(String orderNumber, String paymentOrNot) {
	String autoOrder = TimeUtil.currentTimestamp();
	if (orderNumber == null) {
	    orderNumber = "";
	}
	if (paymentOrNot == null) {
	    paymentOrNot = "";
	}
	Logger.logError("---setOrder----");
	// In order records the sequence comes before paymentOrNot, unlike search and register
	// records, where it is last.
	store.appendValue("order", autoOrder + "|" + orderNumber + "|" + this.sequence + "|" + paymentOrNot);
    }

    /**
     * Marks the session as a landing ("R") and stores the page name. buildSysInfo then reports
     * both fields.
     */
    public final void setLandingPage(String landingPage) {
	/** 是否为一落地过程 */
	this.landType = "R";
	store.putValue("landType", this.landType);
	/** 跳转页面名称 */
	this.landName = landingPage;
	store.putValue("landName", this.landName);
    }

    /**
     * Persisted so buildSysInfo can include it in the system info line.
     */
    public final void setMsNumber(String md) {
	this.msNumber = md;
	store.putValue("msNumber", this.msNumber);
    }

    /**
     * Resets the event counters. A value other than 1 first closes the running session. Then the
     * method rebuilds every payload from the store and either starts upload tasks or, when
     * offline, parks the payloads in the send queues and deletes the raw keys.
     */
    public final void changeSessionType(int sessionType) {
	this.perfEventCount = 0;
	this.customEventCount = 0;
	// 当启动时，sessionType为1，当停止，sessionType为2.
	if (sessionType != 1) {
	    String mTimeStamp = TimeUtil.currentTimestamp();
	    // The "useinfo" record is end|start|end, with the same timestamp written first and last.
	    store.appendValue("useinfo", mTimeStamp + "|" + this.sessionStartTime + "|" + mTimeStamp);
	    this.reportingEnabled = false;
	    if (this.monitorThread != null) {
		this.monitorThread.interrupt();
	    }
	    // Clears the singleton's dispatcher so a later init with positioning enabled creates a
	    // fresh one.
	    instance.dispatcher = null;
	    // Must run while sessionStartTime still holds the session start, because saveRunData
	    // writes it as the first field of the run record.
	    saveRunData(mTimeStamp);
	    // Stops signal-strength updates by listening again with LISTEN_NONE, and drops the static
	    // listener so the next session registers a new one.
	    if (phoneStateListener != null) {
		getTelephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = null;
	    }
	}
	// Set before saveSendQueue runs in the offline branch, because clearCachedData checks it to
	// decide whether to drop session-level data.
	this.sessionType = sessionType;
	/** 得到服务器地址 */
	this.urlType = store.getValue("url");
	// Fills sysInfo and jsonInfo from the store. They feed saveSendQueue and the upload tasks.
	buildSysInfo();

	this.appInfo = buildAppInfo();

	this.crashData = store.getValue("crash_data");
	this.perfData = store.getValue("perf_data");
	this.timeData = store.getValue("time_data");
	this.runData = store.getValue("run_data");
	// buildHttpData empties the shared instrumentation lists, so each call consumes the records it
	// reads.
	this.httpData = buildHttpData();
	this.customData = store.getValue("custom_data");

	Logger.logError(
		"------------------sys_data:" + this.appInfo + "---run_data:" + this.runData + "---http_data:" + this.httpData + "---crash_data:" + this.crashData + "---perf_data:" + this.perfData + "---custom_data:" + this.customData + " ---time_data:" + this.timeData);
	// Offline: each payload is copied into its capped send queue, and the raw keys are deleted
	// afterwards so the next session does not report them twice. Clearing sessionStartTime makes
	// the next onActivityResume start a new session.
	if (!isNetworkConnected()) {
	    this.sessionStartTime = "";
	    saveSendQueue();
	    saveSysData();
	    Logger.logError("--deletesaveddata-run_data-");
	    store.deleteValue("run_data");
	    store.deleteValue("perf_data");
	    store.deleteValue("http_data");
	    store.deleteValue("time_data");
	    // saveCrashData uses the crashData field, which still holds its value after
	    // saveSendQueue's clearCachedData has already deleted "crash_data" from the store.
	    saveCrashData();
	    store.deleteValue("crash_data");
	    saveCustomData();
	    Logger.logError("--deletesaveddata-custom_data-");
	    store.deleteValue("custom_data");
	}
	else {
	    // Online: the business and performance tasks always start. The crash and custom tasks
	    // start only when their data strings are non-empty.
	    BusinessDataTask startTask = new BusinessDataTask(this);
	    startTask.start();
	    PerfDataTask deleteSavedDataTask = new PerfDataTask(this);
	    deleteSavedDataTask.start();
	    if ((this.crashData != null) && (!this.crashData.equals(""))) {
		new CrashDataTask(this).start();
	    }
	    if ((this.customData != null) && (!this.customData.equals(""))) {
		new CustomDataTask(this).start();
	    }
	}
    }

    /**
     * The caller supplies the end timestamp. Setting sessionType to 2 before saveSendQueue makes
     * clearCachedData also drop the session id, the page queue, the start time and "useinfo".
     */
    public final void onSessionEnd(String autoPause) {
	store.appendValue("useinfo", autoPause + "|" + this.sessionStartTime + "|" + autoPause);
	this.sessionStartTime = "";
	this.sessionType = 2;
	saveSendQueue();
    }

    /**
     * Counts the event and appends
     * timestamp|startTime|requestUrl|suspendTime|statusCode|dataPacket to "perf_data", which
     * changeSessionType later reads and deletes.
     */
    public final void onPerfData(String startTime, String requestUrl, String suspendTime, String statusCode, String dataPacket) {
	this.perfEventCount += 1;
	String mTimeStamp = TimeUtil.currentTimestamp();
	store.appendValue("perf_data", mTimeStamp + "|" + startTime + "|" + requestUrl + "|" + suspendTime + "|" + statusCode + "|" + dataPacket);
    }

    /**
     * Appends timestamp|name|value|extra to "custom_data". Strings and numbers are used directly
     * as extra. HashMap entries become key:value:type joined by "#$#". Calendar values are
     * formatted with formatTime and get type T.
     */
    public final void onCustomData(String dataName, String dataValue, Object data) {
	this.customEventCount += 1;
	String cTimeStamp = TimeUtil.currentTimestamp();
	String extra = "";
	if ((data instanceof String)) {
	    extra = (String) data;
	}
	else if ((data instanceof Number)) {
	    extra = String.valueOf(data);
	}
	else if ((data instanceof HashMap)) {
	    Map hashMap = (Map) data;
	    for (Object obj : hashMap.keySet()) {
		if (!(hashMap.get(obj) instanceof Calendar)) {
		    extra = extra + "#$#" + obj + ":" + hashMap.get(obj) + ":" + getDataType(hashMap.get(obj));
		}
		else {
		    Calendar c = (Calendar) hashMap.get(obj);
		    extra = extra + "#$#" + obj + ":" + formatTime(c.getTimeInMillis()) + ":" + getDataType(hashMap.get(obj));
		}
	    }
	    // Removes the leading "#$#" added before the first entry. Example: {a=1, b=x} gives
	    // "a:1:D#$#b:x:S", in the map's iteration order.
	    if (extra.length() != 0) {
		extra = extra.substring(3, extra.length());
	    }
	}
	else {
	    Logger.logError("未知数据类型过滤统计");
	}
	store.appendValue("custom_data", cTimeStamp + "|" + dataName + "|" + dataValue + "|" + extra);
    }

    /**
     * A new session id restarts the sequence at 1, so page and event numbering starts over.
     */
    public final void setSessionId(String sessionID) {
	Logger.logError("setSessionID--called:" + sessionID);
	this.sessionId = sessionID;
	this.sequence = 1;
	store.putValue("sessionID", this.sessionId);
    }

    public final void setAppKey(String appKey) {
	Logger.logError("appKey--called:" + appKey);
	this.appKey = appKey;
	store.putValue("appKey", this.appKey);
    }

    public final void setPreviousVersionName(String versionName) {
	this.previousVersionName = versionName;
	store.putValue("previousVersionName", this.previousVersionName);
    }

    public static void setDebug(boolean debug) {
	Logger.debugEnabled = debug;
    }

    /**
     * The city is stored as city_1 + "*" + city_2 + city_3. For example, "A", "B", "C" give
     * "A*BC", and buildAppInfo keeps only the part before "*". Latitude and longitude are joined
     * with ";".
     */
    public final void setLocation(String province, String city_1, String city_2, String city_3, String latitude, String longitude) {
	this.city = (city_1 + "*" + city_2 + city_3);
	this.province = province;
	this.latitudeLongitude = (latitude + ";" + longitude);
	store.putValue("city", this.city);
	store.putValue("province", this.province);
	store.putValue("latitudeAlongitude", this.latitudeLongitude);
    }

    /**
     * Checks whether the top task now belongs to another package. If so, the app is treated as
     * backgrounded and an activeStart|activeEnd pair is appended to "time_data". With no
     * ActivityManager or no running tasks, nothing is recorded.
     */
    public final void onActivityPause(Context activity) {
	boolean background = false;
	String packageName = activity.getPackageName();
	ActivityManager activityManager = (ActivityManager) activity.getSystemService("activity");
	if (activityManager != null) {
	    List<ActivityManager.RunningTaskInfo> rti = activityManager.getRunningTasks(1);
	    if (!rti.isEmpty()) {
		ComponentName topActivity = rti.get(0).topActivity;
		Logger.logError("topActivity=" + topActivity);
		background = !topActivity.getPackageName().equals(packageName);
	    }
	}
	if (background) {
	    this.inBackground = true;
	    this.activeEndTime = TimeUtil.currentTimestamp();
	    store.appendValue("time_data", this.activeStartTime + "|" + this.activeEndTime);
	    Logger.logError("activeStartTime=" + this.activeStartTime + "activeEndTime=" + this.activeEndTime);
	}
    }

    /**
     * Pushes the name and the "yes" flag now and the timestamp at the end, so each resume adds
     * exactly one triple to pageQueue.
     */
    public final void onActivityResume(Context activity) {
	String activityName = getActivityName(activity);
	// 页面入栈
	this.pageQueue.add(activityName);
	// 用来标记上个页面是否结束
	this.pageQueue.add("yes");
	/** 获取服务器地址 */
	this.urlType = store.getValue("url");
	// After a background period, the active interval restarts from now. The next background pause
	// writes this start time.
	if (this.inBackground) {
	    this.activeStartTime = TimeUtil.currentTimestamp();
	    this.inBackground = false;
	}
	/** 会话开始 */
	if ((this.sessionStartTime.equals("")) || (this.sessionStartTime == null)) {
	    // 开始时间记录
	    String sTimeStamp = TimeUtil.currentTimestamp();
	    this.activeStartTime = sTimeStamp;
	    if (isNetworkConnected()) {
		this.appInfo = buildAppInfo();
		// Rebuilds appInfo first so the sampling task sees current values.
		new SamplingRequestTask(this).start();
	    }
	    this.reportingEnabled = true;
	    this.monitorThread = new MonitorThread(this);
	    this.monitorThread.start();
	    // 获取信号强度
	    phoneStateListener = new SignalStrengthListener(this);
	    // changeSessionType unregisters it by listening again with LISTEN_NONE.
	    getTelephonyManager().listen(StatisticsManager.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	    // 开启线程发送各发送队列中缓存的数据
	    if ((!(store.getValue("sendQueue").equals(""))) && (isNetworkConnected())) {
		new SendQueueTask(this).start();
	    }
	    if ((!(store.getValue("sendQueuesys").equals(""))) && (isNetworkConnected())) {
		new SendQueueSysTask(this).start();
	    }
	    if ((!(store.getValue("sendQueuecrash").equals(""))) && (isNetworkConnected())) {
		new SendQueueCrashTask(this).start();
	    }
	    if ((!(store.getValue("sendQueuecus").equals(""))) && (isNetworkConnected())) {
		new SendQueueCusTask(this).start();
	    }
	    this.sessionStartTime = TimeUtil.currentTimestamp();
	}
	// 开始时间记录
	String rTimeStamp = TimeUtil.currentTimestamp();
	this.pageQueue.add(rTimeStamp);
    }

    /**
     * 将页面队列中的页面记录写入缓存
     */
    public final void flushPages(Context activity, String appendPage) {
	// A non-empty appendPage renames the most recent queued page before the records are written.
	if ((appendPage != null) && (!appendPage.equals(""))) {
	    this.currentActivity = appendPage;
	    refreshPageStack(this.currentActivity);
	}
	else {
	    this.currentActivity = getActivityName(activity);
	}

	String fTimeStamp = TimeUtil.currentTimestamp();

	// Steps three at a time. The size-2 bound guarantees index i+2 exists. Example: with 6
	// entries, the triples at 0 and 3 are written, and a trailing partial triple is skipped.
	for (int i = 0; i < this.pageQueue.size() - 2; i += 3) {
	    String pageName = this.pageQueue.get(i);
	    	    String sTimeStamp = this.pageQueue.get(i + 2);
	    this.pageQueue.set(i + 1, "no");
	    store.appendValue("page", fTimeStamp + "|" + pageName + "|" + sTimeStamp + "|" + fTimeStamp + "|" + this.sequence);
	    this.sequence += 1;
	}
	this.pageQueue.clear();
    }

    /**
     * 用指定名称替换最近一个页面的名称
     * 
     * @param activityName
     */
    private void refreshPageStack(String activityName) {
	// Acts only when at least one full triple is queued. With whole triples, size-3 is the name
	// slot of the last one. Example: with 6 entries, index 3 is renamed.
	if ((activityName != null) && (!activityName.equals("")) && (this.pageQueue != null) && (this.pageQueue.size() > 2)) {
	    int index = this.pageQueue.size() - 3;
	    this.pageQueue.set(index, activityName);
	}
    }

    /** 获取存储SDK相关参数的缓存数据源 */
    public final ConfigStore getStore() {
	return store;
    }

    /** 获取上报方式 */
    public final int getReportMode() {
	return this.reportMode;
    }

    /**
     * Each of these getters looks up its system service once and caches it, so context must
     * already be set by init.
     */
    private PackageManager getPackageManager() {
	if (this.mPackageManager == null) {
	    this.mPackageManager = this.context.getPackageManager();
	}
	return this.mPackageManager;
    }

    private TelephonyManager getTelephonyManager() {
	if (this.telephonyManager == null) {
	    this.telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
	}
	return this.telephonyManager;
    }

    private ActivityManager getActivityManager() {
	if (this.activityManager == null) {
	    this.activityManager = ((ActivityManager) this.context.getSystemService("activity"));
	}
	return this.activityManager;
    }

    public final WifiManager getWifiManager() {
	if (this.wifiManager == null) {
	    this.wifiManager = ((WifiManager) this.context.getSystemService("wifi"));
	}
	return this.wifiManager;
    }

    public final PackageInfo getPackageInfo(int dumpFlag) throws PackageManager.NameNotFoundException {
	return getPackageManager().getPackageInfo(this.context.getPackageName(), dumpFlag);
    }

    /**
     * Builds a new formatter on every call. Output is a 17-digit local-time string: year, month,
     * day, hour, minute, second, millisecond.
     */
    private static String formatTime(long time) {
	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	return formatter.format(time);
    }

    /**
     * Returns the canonical class name, which Java gives as null for anonymous or local classes.
     * Returns "" only when the lookup throws.
     */
    private static String getActivityName(Context activity) {
	String className = "";
	try {
	    className = activity.getClass().getCanonicalName();
	}
	catch (Exception e) {
	    System.err.println("getActivityNamegetActivityNamegetActivityName");
	}
	return className;
    }

    /**
     * Reads the first line of /proc/stat, splits it on single spaces and sums the numbers at
     * indexes 2 through 8. An IOException gives 0.
     */
    static long getCpuTime() {
	long cpuTime = 0L;
	BufferedReader br = null;
	String arg = null;
	String[] procInfoStrs = null;
	try {
	    br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
	    arg = br.readLine();
	    br.close();
	    procInfoStrs = arg.split(" ");
	}
	catch (IOException e) {
	    return cpuTime;
	}
	cpuTime += Long.parseLong(procInfoStrs[2]);
	cpuTime += Long.parseLong(procInfoStrs[3]);
	cpuTime += Long.parseLong(procInfoStrs[4]);
	cpuTime += Long.parseLong(procInfoStrs[6]) + Long.parseLong(procInfoStrs[5]) + Long.parseLong(procInfoStrs[7]) + Long.parseLong(procInfoStrs[8]);
	return cpuTime;
    }

    /**
     * 从 /proc/&lt;pid&gt;/stat 读取本进程的CPU时间（用户态与内核态时间之和）
     */
    static long getProcessCpuTime() {
	BufferedReader br = null;
	String arg = null;
	String[] procInfoStrs = null;
	try {
	    int pid = android.os.Process.myPid();
	    br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat")), 1000);
	    arg = br.readLine();
	    br.close();
	    procInfoStrs = arg.split(" ");
	}
	catch (IOException e) {
	    return 0L;
	}
	// Sums the fields at indexes 13 through 16 of the space-split stat line.
	return Long.parseLong(procInfoStrs[13]) + Long.parseLong(procInfoStrs[14]) + Long.parseLong(procInfoStrs[15]) + Long.parseLong(procInfoStrs[16]);
    }

    /**
     * Tries the telephony device id first, then the Settings android_id, and finally "-" when both
     * are empty. The android_id is read again and stored under "androidID" whichever branch
     * supplied the result.
     */
    private String getDeviceId(Context context) {
	TelephonyManager tm = getTelephonyManager();
	String deviceId = "";
	try {
	    deviceId = tm.getDeviceId();
	}
	catch (Exception e) {
	    Logger.logWithContext(context, e.getMessage());
	}
	if ((deviceId == null) || (deviceId.equals(""))) {

	    deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
	    this.androidId = deviceId;
	    store.putValue("androidID", this.androidId);
	}
	if ((deviceId == null) || (deviceId.equals(""))) {
	    deviceId = "-";
	}
	this.androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
	store.putValue("androidID", this.androidId);
	return deviceId;
    }

    /**
     * Returns the application label, or "" if the package lookup or label load throws.
     */
    private String getAppName() {
	String result = "";
	try {
	    PackageInfo packageInfo = getPackageInfo(0);
	    result = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
	}
	catch (Exception e) {
	    result = "";
	}
	return result;
    }

    /**
     * 从 meta-data 中读取 Suning_MobAd_CHANNEL 渠道号
     * 
     * @return channel
     */
    private String getChannelFromMeta() {
	String str;
	try {
	    // A missing meta-data bundle throws and ends up as "".
	    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
	    str = appInfo.metaData.getString("Suning_MobAd_CHANNEL");
	}
	catch (Exception e) {
	    str = "";
	}
	return str;
    }

    private String getVersionName() {
	String versionName = "";
	try {
	    PackageInfo packageInfo = getPackageInfo(0);
	    versionName = packageInfo.versionName;
	}
	catch (Exception e) {
	    versionName = "";
	}
	return versionName;
    }

    /**
     * With Wi-Fi on, the int address is unpacked low byte first. Example: 0x0101A8C0 gives
     * 192.168.1.1. A value of 0, or Wi-Fi being off, falls back to scanning interfaces. Any
     * exception leaves "".
     */
    private String getIpAddress() {
	String ipAddress = "";
	try {
	    WifiManager wifiManager = getWifiManager();
	    if (wifiManager.isWifiEnabled()) {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddressInt = wifiInfo.getIpAddress();
		Logger.logError("getUserIp:=intToIp=ipAddress=" + ipAddressInt);
		if (ipAddressInt == 0) {
		    ipAddress = getLocalIpAddress();
		}
		else {
		    ipAddress = (ipAddressInt & 0xFF) + "." + (ipAddressInt >> 8 & 0xFF) + "." + (ipAddressInt >> 16 & 0xFF) + "." + (ipAddressInt >> 24 & 0xFF);
		}
		Logger.logError("getUserIp:=intToIp=" + ipAddress);
	    }
	    else {
		ipAddress = getLocalIpAddress();
		Logger.logError("getUserIp:=getLocalIpAddress=" + ipAddress);
	    }
	}
	catch (Exception e) {
	    System.err.println("getUserIp");
	}
	Logger.logError("getUserIp:" + ipAddress);
	return ipAddress;
    }

    /**
     * Returns the first address on any interface that is neither loopback nor link-local, which
     * may be IPv4 or IPv6. Returns "" when none is found or enumeration fails.
     */
    private static String getLocalIpAddress() {
	try {
	    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	    while (en.hasMoreElements()) {
		NetworkInterface intf = en.nextElement();
		Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
		while (enumIpAddr.hasMoreElements()) {
		    InetAddress inetAddress = enumIpAddr.nextElement();
		    if ((inetAddress.isLoopbackAddress()) || (inetAddress.isLinkLocalAddress())) {
			continue;
		    }
		    return inetAddress.getHostAddress();
		}
	    }
	}
	catch (SocketException ex) {
	    Logger.logError("SocketException:" + ex.getMessage());
	}
	return "";
    }

    /**
     * Averages the sampled metrics over the session. Example: CPU samples of 10 and 20 give
     * "15.0%". The total memory is taken from the last sample. With no samples only "start|end"
     * and four empty fields are written. The static list is cleared afterwards for the next
     * session.
     */
    private void saveRunData(String endTime) {
	float cpuRate = 0.0F;
	float processCpuRate = 0.0F;
	String totalMemory = "";
	float memoryUsage = 0.0F;
	// All three averages divide by the sample count, while the total memory comes only from the
	// last sample iterated.
	int runMetricsSize = runMetrics.size();
	for (PerfRecord perfRecord : runMetrics) {
	    cpuRate += perfRecord.getCpuPercent();
	    processCpuRate += perfRecord.getProcessCpuPercent();
	    memoryUsage += perfRecord.getMemoryUsage();
	    totalMemory = perfRecord.getTotalMemory();
	}
	if (runMetrics.size() == 0) {
	    store.appendValue("run_data", this.sessionStartTime + "|" + endTime + "||||");
	}
	else {
	    store.appendValue("run_data", this.sessionStartTime + "|" + endTime + "|" + cpuRate / runMetricsSize + "%|" + processCpuRate / runMetricsSize + "%|" + totalMemory + "|"
		    + memoryUsage / runMetricsSize);
	}
	runMetrics.clear();
    }

    /**
     * Maps a value to its type letter: S for String, B for Boolean, T for Calendar, D for Number,
     * and S for anything else, including null.
     */
    private static String getDataType(Object extra) {
	String str = "S";
	if ((extra instanceof String)) {
	    str = "S";
	}
	else if ((extra instanceof Boolean)) {
	    str = "B";
	}
	else if ((extra instanceof Calendar)) {
	    str = "T";
	}
	else if ((extra instanceof Number)) {
	    str = "D";
	}
	return str;
    }

    /**
     * Saves sysInfo and jsonInfo, joined by "!@!", under a new "send_id_N" key, and records that
     * key in the comma-separated "sendQueue" index. Example: "send_id_1,send_id_2" gets
     * ",send_id_3" and the value under "send_id_3". The per-event keys are cleared afterwards.
     */
    final void saveSendQueue() {
	// Rebuilds sysInfo and jsonInfo from the store first, so the snapshot includes events recorded
	// since the last build.
	buildSysInfo();
	String sendStr = "";
	String str = "";
	String sendQueue = store.getValue("sendQueue");
	// 只能缓存最近的50条数据
	if ((sendQueue == null) || (sendQueue.equals(""))) {
	    str = "send_id_1";
	    store.putValue("sendQueue", str);
	    store.putValue(str, this.sysInfo + "!@!" + this.jsonInfo);
	}
	else {
	    Logger.logError(sendQueue);
	    try {
		String[] queues = sendQueue.split(",");
		String[] cache = queues[(queues.length - 1)].split("_");
		int newStart = Integer.parseInt(cache[(cache.length - 1)]);
		// The new id is the last entry's number plus one. Once the index holds 51 ids, each save
		// deletes the oldest entry and its key, so the index stays at 51.
		if (queues.length > 50) {
		    String[] cache2 = queues[0].split("_");
		    int oldStart = Integer.parseInt(cache2[(cache2.length - 1)]);

		    store.deleteValue("send_id_" + oldStart);
		    sendStr = sendQueue + ",send_id_" + (newStart + 1);
		    // The oldest id is first in the list and followed by a comma, so removing it with its
		    // comma keeps the list well formed.
		    sendStr = sendStr.replace("send_id_" + oldStart + ",", "");
		    store.putValue("sendQueue", sendStr);
		    store.putValue("send_id_" + (newStart + 1), this.sysInfo + "!@!" + this.jsonInfo);
		}
		else {
		    sendStr = sendQueue + ",send_id_" + (newStart + 1);
		    store.putValue("sendQueue", sendStr);
		    store.putValue("send_id_" + (newStart + 1), this.sysInfo + "!@!" + this.jsonInfo);
		}
	    }
	    catch (Exception e) {
		store.deleteValue("sendQueue");
	    }
	}
	// Runs after the snapshot is stored, so the event keys are only deleted once their data is in
	// the queue.
	clearCachedData();
    }

    /**
     * Uses the same capped-index scheme as saveSendQueue under "sendQueuesys" and "sendsys_id_N".
     * It stores the app, run, HTTP, perf and time payloads as labelled parts joined by "!@!".
     */
    final void saveSysData() {
	String str = "";
	String str1 = "";
	Logger.logError("--saveSysDataToFile--");
	String sendQueuesys = store.getValue("sendQueuesys");
	// 只能缓存最近的50条数据
	if ((sendQueuesys == null) || (sendQueuesys.equals(""))) {
	    str1 = "sendsys_id_1";
	    store.putValue("sendQueuesys", str1);
	    store.putValue(
		    str1,
		    "sys_data:" + this.appInfo + "!@!run_data:" + this.runData + "!@!http_data:" + this.httpData + "!@!perf_data:" + this.perfData + "!@!time_data:" + this.timeData);
	}
	else {
	    Logger.logError(sendQueuesys);
	    try {
		String[] queues = sendQueuesys.split(",");
		String[] cache = queues[(queues.length - 1)].split("_");
		int newStart = Integer.parseInt(cache[(cache.length - 1)]);
		if (queues.length > 50) {
		    String[] cache2 = queues[0].split("_");
		    int oldStart = Integer.parseInt(cache2[(cache2.length - 1)]);

		    store.deleteValue("sendsys_id_" + oldStart);
		    str = sendQueuesys + ",sendsys_id_" + (newStart + 1);
		    str = str.replace("sendsys_id_" + oldStart + ",", "");
		    store.putValue("sendQueuesys", str);
		    store.putValue(
			    "sendsys_id_" + (newStart + 1),
			    "sys_data:" + this.appInfo + "!@!run_data:" + this.runData + "!@!http_data:" + this.httpData + "!@!perf_data:" + this.perfData + "!@!time_data:" + this.timeData);
		}
		else {
		    str = sendQueuesys + ",sendsys_id_" + (newStart + 1);
		    store.putValue("sendQueuesys", str);
		    store.putValue(
			    "sendsys_id_" + (newStart + 1),
			    "sys_data:" + this.appInfo + "!@!run_data:" + this.runData + "!@!http_data:" + this.httpData + "!@!perf_data:" + this.perfData + "!@!time_data:" + this.timeData);
		}
	    }
	    catch (Exception e) {
		store.deleteValue("sendQueuesys");
	    }
	}
    }

    /**
     * Returns without queuing anything when there is no crash data. Otherwise it uses the same
     * capped index under "sendQueuecrash" with the app info prefix.
     */
    final void saveCrashData() {
	if (TextUtils.isEmpty(this.crashData)) {
	    return;
	}
	String str = "";
	String str1 = "";
	Logger.logError("--saveCrashDataToFile--");
	String sendQueuecrash = store.getValue("sendQueuecrash");
	// 只能缓存最近的50条数据
	if ((sendQueuecrash == null) || (sendQueuecrash.equals(""))) {
	    str1 = "sendcrash_id_1";
	    store.putValue("sendQueuecrash", str1);
	    store.putValue(str1, "sys_data:" + this.appInfo + "!@!crash_data:" + this.crashData);
	}
	else {
	    Logger.logError(sendQueuecrash);
	    try {
		String[] queues = sendQueuecrash.split(",");
		String[] cache = queues[(queues.length - 1)].split("_");
		int newStart = Integer.parseInt(cache[(cache.length - 1)]);
		if (queues.length > 50) {
		    String[] cache2 = queues[0].split("_");
		    int oldStart = Integer.parseInt(cache2[(cache2.length - 1)]);

		    store.deleteValue("sendcrash_id_" + oldStart);
		    str = sendQueuecrash + ",sendcrash_id_" + (newStart + 1);
		    str = str.replace("sendcrash_id_" + oldStart + ",", "");
		    store.putValue("sendQueuecrash", str);
		    store.putValue("sendcrash_id_" + (newStart + 1), "sys_data:" + this.appInfo + "!@!crash_data:" + this.crashData);
		}
		else {
		    str = sendQueuecrash + ",sendcrash_id_" + (newStart + 1);
		    store.putValue("sendQueuecrash", str);
		    store.putValue("sendcrash_id_" + (newStart + 1), "sys_data:" + this.appInfo + "!@!crash_data:" + this.crashData);
		}
	    }
	    catch (Exception e) {
		store.deleteValue("sendQueuecrash");
	    }
	}
    }

    /**
     * Same capped index under "sendQueuecus". Unlike saveCrashData, it queues an entry even when
     * customData is empty or null.
     */
    final void saveCustomData() {
	String str = "";
	String str1 = "";
	Logger.logError("--saveCusDataToFile--");
	String sendQueuecus = store.getValue("sendQueuecus");
	// 只能缓存最近的50条数据
	if ((sendQueuecus == null) || (sendQueuecus.equals(""))) {
	    str1 = "sendcus_id_1";
	    store.putValue("sendQueuecus", str1);
	    store.putValue(str1, "sys_data:" + this.appInfo + "!@!custom_data:" + this.customData);
	}
	else {
	    Logger.logError(sendQueuecus);
	    try {
		String[] queues = sendQueuecus.split(",");
		String[] cache = queues[(queues.length - 1)].split("_");
		int newStart = Integer.parseInt(cache[(cache.length - 1)]);
		if (queues.length > 50) {
		    String[] cache2 = queues[0].split("_");
		    int oldStart = Integer.parseInt(cache2[(cache2.length - 1)]);

		    store.deleteValue("sendcus_id_" + oldStart);
		    str = sendQueuecus + ",sendcus_id_" + (newStart + 1);
		    str = str.replace("sendcus_id_" + oldStart + ",", "");
		    store.putValue("sendQueuecus", str);
		    store.putValue("sendcus_id_" + (newStart + 1), "sys_data:" + this.appInfo + "!@!custom_data:" + this.customData);
		}
		else {
		    str = sendQueuecus + ",sendcus_id_" + (newStart + 1);
		    store.putValue("sendQueuecus", str);
		    store.putValue("sendcus_id_" + (newStart + 1), "sys_data:" + this.appInfo + "!@!custom_data:" + this.customData);
		}
	    }
	    catch (Exception e) {
		store.deleteValue("sendQueuecus");
	    }
	}
    }

    /** 构建信息 */
    private void buildSysInfo() {
	String appNameStr = store.getValue("packageName");
	if ((appNameStr == null) || (appNameStr.equals(""))) {
	    appNameStr = "-";
	}
	String versionStr = store.getValue("versionName");
	if ((versionStr == null) || (versionStr.equals(""))) {
	    versionStr = "-";
	}
	String cellPhoneTypeStr = store.getValue("cellPhoneType");
	if ((cellPhoneTypeStr == null) || (cellPhoneTypeStr.equals(""))) {
	    cellPhoneTypeStr = "-";
	}
	String osVersionStr = store.getValue("SDK");
	if ((osVersionStr == null) || (osVersionStr.equals(""))) {
	    osVersionStr = "-";
	}
	String deviceModelStr = store.getValue("model");
	if ((deviceModelStr == null) || (deviceModelStr.equals(""))) {
	    deviceModelStr = "-";
	}
	String deviceID = store.getValue("deviceID");
	if ((deviceID == null) || (deviceID.equals(""))) {
	    deviceID = "-";
	}
	String channelStr = store.getValue("channel");
	if ((channelStr == null) || (channelStr.equals(""))) {
	    channelStr = "-";
	}
	String ipAddressStr = store.getValue("ip");
	String sessionIDStr = store.getValue("sessionID");
	if ((sessionIDStr == null) || (sessionIDStr.equals(""))) {
	    sessionIDStr = "-";
	}
	// 完整信息
	String cityStr = store.getValue("city");
	String providersNameStr = store.getValue("providersName");
	String landTypeStr = store.getValue("landType");
	String landNameStr = store.getValue("landName");
	String connectTypeStr = store.getValue("connectType");
	String previousVersionNameStr = store.getValue("previousVersionName");

	String resolution = store.getValue("resolution");
	String latitudeAlongitude = store.getValue("latitudeAlongitude");
	String msNumber = store.getValue("msNumber");
	String androidID = store.getValue("androidID");
	Logger.logError(landTypeStr);
	// 查看缓存
	String info_useinfo = store.getValue("useinfo");
	String search = store.getValue("search");
	String page = store.getValue("page");
	String register = store.getValue("register");
	String order = store.getValue("order");
	String customevent = store.getValue("customevent");
	this.sysInfo = (appNameStr + "|" + versionStr + "|" + cellPhoneTypeStr + "|" + osVersionStr + "|" + deviceModelStr + "|" + deviceID + "|" + channelStr + "|" + ipAddressStr + "|" + sessionIDStr + "|"
		+ cityStr + "|" + providersNameStr + "|" + landTypeStr + "|" + landNameStr + "|" + connectTypeStr + "|" + previousVersionNameStr + "|" + resolution + "|" + latitudeAlongitude + "|" + msNumber
		+ "|" + androidID);
	// jsonInfo is built by hand, with values inserted as-is. Example: useinfo "a" and page "b"
	// give {"info_useinfo":"a","info_page":"b"}. When no event key has data, jsonInfo stays "".
	this.jsonInfo = "";
	boolean judge = false;
	if (!(info_useinfo.equals(""))) {
	    this.jsonInfo = (this.jsonInfo + "{\"info_useinfo\":\"" + info_useinfo);
	    judge = true;
	}
	if (!(search.equals(""))) {
	    if (judge) {
		this.jsonInfo = (this.jsonInfo + "\",\"info_search\":\"" + search);
	    }
	    else {
		this.jsonInfo = (this.jsonInfo + "{\"info_search\":\"" + search);
		judge = true;
	    }
	}
	if (!(page.equals(""))) {
	    if (judge) {
		this.jsonInfo = (this.jsonInfo + "\",\"info_page\":\"" + page);
	    }
	    else {
		this.jsonInfo = (this.jsonInfo + "{\"info_page\":\"" + page);
		judge = true;
	    }
	}
	if (!(register.equals(""))) {
	    if (judge) {
		this.jsonInfo = (this.jsonInfo + "\",\"info_register\":\"" + register);
	    }
	    else {
		this.jsonInfo = (this.jsonInfo + "{\"info_register\":\"" + register);
		judge = true;
	    }
	}
	if (!(order.equals(""))) {
	    if (judge) {
		this.jsonInfo = (this.jsonInfo + "\",\"info_order\":\"" + order);
	    }
	    else {
		this.jsonInfo = (this.jsonInfo + "{\"info_order\":\"" + order);
		judge = true;
	    }
	}
	if (!(customevent.equals(""))) {
	    if (judge) {
		this.jsonInfo = (this.jsonInfo + "\",\"info_customevent\":\"" + customevent);
	    }
	    else {
		this.jsonInfo = (this.jsonInfo + "{\"info_customevent\":\"" + customevent);
		judge = true;
	    }
	}
	if (judge) this.jsonInfo = this.jsonInfo + "\"}";
    }

    /** 构建系统数据 */
    private String buildAppInfo() {
	String appKeyStr = store.getValue("appKey");
	String versionStr = store.getValue("versionName");
	String deviceTypeStr = store.getValue("sacellPhoneType");
	String factoryStr = store.getValue("factory");
	String osVersionStr = store.getValue("SDK");
	String deviceModel = store.getValue("model");
	String deviceId = store.getValue("deviceID");
	String ipAddressStr = store.getValue("ip");
	String provinceText = store.getValue("province");
	String cityText = store.getValue("city");
	if ((cityText != null) && (cityText.length() > 0)) {
	    String[] city = cityText.split("\\*");
	    cityText = city[0];
	}
	String locationcode = store.getValue("locationcode");
	String connectType = store.getValue("connectType");
	String providersName = store.getValue("providersName");
	String channel = store.getValue("channel");
	return appKeyStr + "|" + versionStr + "|" + deviceTypeStr + "|" + factoryStr + "|" + osVersionStr + "|" + deviceModel + "|" + deviceId + "|" + ipAddressStr + "|" + provinceText + "|" + cityText + "|" + connectType + "|" + providersName + "|" + channel + "|" + this.sdkVersion + "|" + locationcode;
    }

    /**
     * Copies and empties both shared instrumentation lists while holding each list's lock, so
     * recording threads can keep adding. Each record is then kept or dropped by its list's sample
     * rate.
     */
    private String buildHttpData() {
	List<StatisticsRecord> httpInfoTempList;
	synchronized (SNInstrumentation.mHttpInfoList) {
	    httpInfoTempList = new ArrayList<StatisticsRecord>(SNInstrumentation.mHttpInfoList);
	    SNInstrumentation.mHttpInfoList.clear();
	}
	// 获取RHttpInfo列表，获取完后清除List
	List<StatisticsRecord> rHttpInfoTempList;
	synchronized (SNInstrumentation.mRHttpInfoList) {
	    rHttpInfoTempList = new ArrayList<StatisticsRecord>(SNInstrumentation.mRHttpInfoList);
	    SNInstrumentation.mRHttpInfoList.clear();
	}
	this.httpData = "";
	for (StatisticsRecord httpDataTemp : httpInfoTempList) {
	    // nextInt(100) gives 0..99 and a record is kept when the draw is below the rate. A rate
	    // of 60 keeps about 60 of every 100 records, 0 keeps none, and 100 or more keeps all of
	    // them.
	    int percentage = new Random().nextInt(100);
	    if (percentage < httpSampleRate) {
		// The "||" leaves an empty field between the status code and the duration, and each kept
		// record is prefixed with "#@#".
		this.httpData += "#@#" + formatTime(httpDataTemp.getStartTime()) + "|" + httpDataTemp.getUrl() + "|" + httpDataTemp.getSignal() + "|" + httpDataTemp.getStatusCode() + "||"
			+ httpDataTemp.getDuration() + "|" + httpDataTemp.getContentLength() + "|" + httpDataTemp.getHeaderValue() + "|" + httpDataTemp.getErrorCode();
	    }
	}
	for (StatisticsRecord rHttpDataTemp : rHttpInfoTempList) {
	    int percentage = new Random().nextInt(100);
	    if (percentage < rHttpSampleRate) {
		this.httpData += "#@#" + formatTime(rHttpDataTemp.getStartTime()) + "|" + rHttpDataTemp.getUrl() + "|" + rHttpDataTemp.getSignal() + "|" + rHttpDataTemp.getStatusCode() + "||"
			+ rHttpDataTemp.getDuration() + "|" + rHttpDataTemp.getContentLength() + "|" + rHttpDataTemp.getHeaderValue() + "|" + rHttpDataTemp.getErrorCode();
	    }
	}
	// Strips the leading "#@#" from the first record. An empty result is still appended to
	// "http_data".
	if (this.httpData != null && this.httpData.length() > 3) {
	    this.httpData = this.httpData.substring(3, this.httpData.length());
	}
	store.appendValue("http_data", this.httpData);
	return this.httpData;
    }

    /** 清除缓存 */
    final void clearCachedData() {
	store.deleteValue("search");
	store.deleteValue("page");
	store.deleteValue("crash_data");
	store.deleteValue("register");
	store.deleteValue("order");
	store.deleteValue("customevent");
	if (sessionType != 1) {
	    store.deleteValue("sessionID");
	    this.pageQueue.clear();
	    this.sessionStartTime = "";
	    this.deviceId = "";
	    store.deleteValue("useinfo");
	}
    }

    /**
     * Returns whether an active network is connected or connecting, and sets connectType to match.
     * Mobile subtypes map to 2G, 3G or 4G, Wi-Fi maps to Wi-Fi, and anything else is unknown. With
     * no active network, connectType stays at the empty value.
     */
    private boolean isNetworkConnected() {
	this.connectType = NetworkType.emptyValue;
	boolean isConnected = false;
	ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService("connectivity");
	NetworkInfo info = cm.getActiveNetworkInfo();
	if ((info != null) && (info.isConnectedOrConnecting())) {
	    isConnected = true;
	    switch (info.getType()) {
		case android.net.ConnectivityManager.TYPE_MOBILE:
		    switch (info.getSubtype()) {
			// 2G网络
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			    this.connectType = NetworkType.net2G;
			    break;
			// 3G网络
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			    this.connectType = NetworkType.net3G;
			    break;
			// 4G 网络
			case TelephonyManager.NETWORK_TYPE_LTE:
			    this.connectType = NetworkType.net4G;
			    break;
			default:
			    this.connectType = NetworkType.netUnknown;
			    break;
		    }
		    break;
		case android.net.ConnectivityManager.TYPE_WIFI:
		    this.connectType = NetworkType.netWifi;
		    break;
		default:
		    this.connectType = NetworkType.netUnknown;
	    }
	}
	return isConnected;
    }

    /** 读取当前进程占用的内存（PSS） */
    static void readMemoryUsage(StatisticsManager manager) {
	Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
	Debug.getMemoryInfo(memoryInfo);
	manager.memoryUsage = memoryInfo.getTotalPss();
	Logger.logError(String.valueOf(manager.memoryUsage));
    }

    /** 读取系统总内存与可用内存，总内存（KB）保存到 totalMemory */
    static void readMemoryInfo(StatisticsManager manager, Context context) {
	ActivityManager activityManager = manager.getActivityManager();
	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	activityManager.getMemoryInfo(memoryInfo);
	Logger.logError(Formatter.formatFileSize(context, memoryInfo.availMem));
	String path = "/proc/meminfo";
	long totalMemorySize = 0L;
	long availableMemorySize = 0L;
	try {
	    FileReader fileReader = new FileReader(path);
	    BufferedReader reader = new BufferedReader(fileReader, 8192);
	    String totalLine = reader.readLine();
	    String freeLine = reader.readLine();
	    Logger.logError(totalLine);
	    Logger.logError(freeLine);
	    totalMemorySize = Integer.parseInt(totalLine.split("\\s+")[1]) * 1024L;
	    availableMemorySize = Integer.parseInt(freeLine.split("\\s+")[1]) * 1024L;
	    reader.close();
	}
	catch (IOException e) {
	}
	String total = String.valueOf(totalMemorySize / 1024L);
	Logger.logError("总内存：" + total);
	manager.totalMemory = total;
	String available = Formatter.formatFileSize(context, availableMemorySize);
	Logger.logError("可用内存：" + available);
    }
}
