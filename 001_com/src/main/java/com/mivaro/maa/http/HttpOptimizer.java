/*
 * Decides per URL whether requests take the accelerated HTTP or HTTPS path, fetches the remote
 * configuration behind those decisions, copies native libraries out of the assets and loads them,
 * and runs heartbeat threads that keep the MAAGlobal "started" flags current. getMAAConfig runs on
 * a background thread under the class lock and writes the "Https" and "Http" sections of the
 * response into MAAGlobal. The HTTPS section starts HttpsCheckThread. The HTTP section either
 * initialises the native proxy through initProxy or, once it is initialised, passes the new raw
 * config to it and restarts ProxyCheckThread. Each heartbeat thread is replaced rather than
 * reused: a start call clears the old thread's running flag under a lock before it starts a fresh
 * one, and both kinds share static first-check flags.
 */
package com.mivaro.maa.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.mivaro.maa.GlobalContext;
import com.mivaro.maa.MAAGlobal;
import com.mivaro.maa.log.Logger;
import com.mivaro.maa.config.CheckConfig;
import com.mivaro.maa.entity.MAAConfigReqeust;
import com.mivaro.maa.utils.HookUtils;
import com.mivaro.maa.utils.JsonUtils;
import com.mivaro.maa.utils.NetworkInfoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类 描 述：底层初始化加载及参数获取
 */
public class HttpOptimizer {

    public static final String TAG = "HttpOptimizer";
    /**
     * Current proxy heartbeat thread. The initial instance has running=false and is never started;
     * it only lets closeCheckThread clear a flag before any real thread exists.
     */
    private static ProxyCheckThread proxyThread = new ProxyCheckThread(false);
    /**
     * Held while startCheckThread stops the old thread and starts a new one, so two concurrent
     * calls cannot interleave those steps.
     */
    private static Object proxyLock = new Object();
    private static Object httpsLock = new Object();
    /**
     * HTTPS counterpart of proxyThread, guarded by httpsLock in the same way.
     */
    private static HttpsCheckThread httpsThread = new HttpsCheckThread(false);
    /**
     * Failure count at which either heartbeat loop gives up and exits at the top of its next
     * iteration.
     */
    private static int maxFailCount = 5;
    /**
     * Raw text of the "Http" array cut from the config response. It is handed to native code
     * through HookUtils.SetSnpxConfig, both when the proxy starts and on each later refresh.
     */
    private static String httpConfigRaw;
    /**
     * ProxyDnsCheck value taken from the nested commonConfig; it is set to 0 whenever that value
     * cannot be read, and is passed to HookUtils.setDnsTaskCheck.
     */
    private static int proxyDnsCheck = 0;
    /**
     * Chooses HttpURLConnection over DefaultHttpClient for the proxy heartbeat; it is never
     * reassigned in this class, so the URLConnection branch is the one taken.
     */
    private static boolean useUrlConnection = true;
    /**
     * True until the first successful HTTPS heartbeat after a start, which triggers extra warm-up
     * requests; every stop path sets it back to true.
     */
    private static boolean httpsFirstCheck = true;
    /**
     * Same role for the proxy heartbeat: the first 200 after a start sends two extra requests
     * through the derived port.
     */
    private static boolean proxyFirstCheck = true;

    /**
     * Plain-HTTP gate. An exact full-URL match in whitelist always admits the request. With
     * filtering on, the host must be listed. SAMPLE then admits a share: Math.random()*100
     * truncated gives 0..99, so percent 30 admits draws 0 to 29, percent 0 admits none, and 100
     * admits all.
     */
    public static boolean isFastestDNSOpen(URL url) {
        String urlString = url.getHost().toString();// 域名
        switch (MAAGlobal.MAA_STATUS) {
            case OPEN:
                // The same whitelist is checked twice, once against the full URL text and once
                // against the bare host.
                if (MAAGlobal.whiteList.contains(url.toString())) {
                    return true;
                } else if (MAAGlobal.isMAAFilter && !MAAGlobal.whiteList.contains(urlString)) {
                    return false;
                } else {
                    return true;
                }
            case SAMPLE:
                if (MAAGlobal.whiteList.contains(url.toString())) {
                    return true;
                } else if (MAAGlobal.isMAAFilter && !MAAGlobal.whiteList.contains(urlString)) {
                    return false;
                } else if ((int) (Math.random() * 100) < MAAGlobal.percent) {
                    return true;
                } else {
                    return false;
                }
            case CLOSE:
                return false;
            default:
                return false;
        }
    }

    /**
     * HTTPS twin of isFastestDNSOpen. It reads MAA_STATUS_HTTPS, whiteListHttps, isMAAFilterHttps
     * and percentHttps, which are written by the "Https" branch of getMAAConfig.
     */
    public static boolean isFastestDNSOpenHttps(URL url) {
        String urlString = url.getHost().toString();// 域名
        switch (MAAGlobal.MAA_STATUS_HTTPS) {
            case OPEN:
                if (MAAGlobal.whiteListHttps.contains(url.toString())) {
                    return true;
                } else if (MAAGlobal.isMAAFilterHttps && !MAAGlobal.whiteListHttps.contains(urlString)) {
                    return false;
                } else {
                    return true;
                }
            case SAMPLE:
                if (MAAGlobal.whiteListHttps.contains(url.toString())) {
                    return true;
                } else if (MAAGlobal.isMAAFilterHttps && !MAAGlobal.whiteListHttps.contains(urlString)) {
                    return false;
                } else if ((int) (Math.random() * 100) < MAAGlobal.percentHttps) {
                    return true;
                } else {
                    return false;
                }
            case CLOSE:
                return false;
            default:
                return false;
        }
    }

    /**
     * 从服务器获取配置
     */
    public static void getMAAConfig(final boolean httpFastest,
                                    final boolean httpsFastest, final String Appkey,
                                    final Context mContext) {
        // When neither feature is requested, no thread is started and MAAGlobal keeps its current
        // settings.
        if (!(httpFastest || httpsFastest)) {
            return;
        }
        new Thread() {
            public final void run() {
                // The class lock runs overlapping config fetches one at a time. Because any
                // Throwable is caught below, a parse or cast failure midway leaves the MAAGlobal
                // fields already written in place.
                synchronized (HttpOptimizer.class) {
                    try {
                        // A request is made only if at least one network reports CONNECTED;
                        // otherwise the thread ends silently.
                        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        boolean hasConnected = false;
                        if (conMgr != null) {
                            NetworkInfo[] netInfoArray = conMgr.getAllNetworkInfo();
                            if (netInfoArray != null) {
                                for (int i = 0; i < netInfoArray.length; i++) {
                                    if (netInfoArray[i].getState() == NetworkInfo.State.CONNECTED) {
                                        hasConnected = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!hasConnected) {
                            return;
                        }
                        // 创建连接
                        URL url = new URL(MAAGlobal.getConfigServer());
                        // POST to MAAGlobal.getConfigServer() with 20-second connect and read
                        // timeouts.
                        HttpURLConnection connection = (HttpURLConnection) url
                                .openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(20000);
                        // 输出参数
                        DataOutputStream dos = new DataOutputStream(
                                connection.getOutputStream());
                        // The body is a JSON array with a single entry holding the app key and
                        // MAAGlobal.version, serialised by JsonUtils.beanListToJson.
                        MAAConfigReqeust request = new MAAConfigReqeust(Appkey, MAAGlobal.version);
                        List<MAAConfigReqeust> requestList = new ArrayList<MAAConfigReqeust>();
                        requestList.add(request);
                        String requestData = JsonUtils.beanListToJson(requestList);
                        dos.writeBytes(requestData);
                        dos.flush();
                        dos.close();
                        // Only status 200 is parsed; any other code is logged and the thread ends.
                        int errorCode = connection.getResponseCode();

                        if (errorCode == 200) {
                            // 读取数据
                            InputStream is = connection.getInputStream();
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String str;
                            // readLine strips line breaks, so resultStr is the body joined without
                            // newlines; the indexOf search on the raw text below runs on this
                            // joined form.
                            while ((str = br.readLine()) != null) {
                                sb.append(str);
                            }
                            String resultStr = sb.toString();
                            is.close();
                            Logger.log(TAG, "maa config response ="
                                    + resultStr);
                            JSONObject allJson = new JSONObject(resultStr);

                            if (httpsFastest) {
                                // getJSONArray throws when "Https" is absent or not an array,
                                // which also skips the Http section. isNull(0) is true for an
                                // empty array or a leading null, and both skip HTTPS setup.
                                JSONArray httpsArray = allJson.getJSONArray("Https");
                                boolean isHttpsNull = httpsArray.isNull(0);
                                if (!isHttpsNull) {
                                    // 读取request json
                                    String httpsArr = allJson.getString("Https");
                                    // The array is read again as text and parsed by JsonUtils into
                                    // maps; only the first item is used.
                                    List<Map<String, Object>> httpsConfig = JsonUtils.parseJsonArray(httpsArr);
                                    // 读取第一个item
                                    if (httpsConfig != null && httpsConfig.size() > 0) {
                                        Map<String, Object> mapJsonItem = httpsConfig.get(0);
                                        if (mapJsonItem != null) {
                                            // Each key must be present with exactly these types:
                                            // booleans, Percent as a numeric string, and MaaDomain
                                            // as a String[]. Otherwise unboxing or a cast throws
                                            // and the outer catch ends the fetch.
                                            boolean maaStart = (Boolean) mapJsonItem.get("MaaStart");
                                            boolean IsAllMaa = (Boolean) mapJsonItem.get("IsAllMaa");
                                            boolean maaTest = (Boolean) mapJsonItem.get("MaaTest");
                                            int percent = Integer.parseInt((String) mapJsonItem.get("Percent"));
                                            String[] maaDomains = (String[]) mapJsonItem.get("MaaDomain");

                                            Logger.log(TAG, "https config result MaaStart:" + maaStart + " IsAllMaa:"
                                                    + IsAllMaa + " MaaTest:" + maaTest + " TestReqCnt:" + " MaaDomains[]:" + maaDomains);

                                            // IsAllMaa=false turns on whitelist filtering.
                                            // MaaStart=false gives CLOSE; MaaStart with MaaTest
                                            // gives SAMPLE; MaaStart alone gives OPEN.
                                            MAAGlobal.isMAAFilterHttps = !IsAllMaa;
                                            MAAGlobal.MAA_STATUS_HTTPS = maaStart ? (maaTest ? MAAGlobal.maa_status.SAMPLE : MAAGlobal.maa_status.OPEN)
                                                    : MAAGlobal.maa_status.CLOSE;
                                            MAAGlobal.whiteListHttps = Arrays.asList(maaDomains);
                                            MAAGlobal.percentHttps = percent;

                                            // A CLOSE status starts nothing here, and a running
                                            // HTTPS heartbeat exits at its next loop check.
                                            if (maaStart) {
                                                HttpOptimizer.startHttpsCheckThread();
                                            }

                                        }
                                    }
                                }
                            }

                            if (httpFastest) {
                                JSONArray httpArray = allJson.getJSONArray("Http");
                                boolean isHttpNull = httpArray.isNull(0);
                                if (!isHttpNull) {
                                    // index+7 skips the seven characters of "Http": with its
                                    // quotes and colon. For text like {"Http":[..],"Https":[..]},
                                    // httpConfigRaw becomes [..]. If "Https" comes first or is
                                    // spaced differently, the test fails and the whole Http
                                    // section is skipped.
                                    int index = resultStr.indexOf("\"Http\":");
                                    int indexHttps = resultStr.indexOf(",\"Https\":");
                                    if (index != -1 && indexHttps != -1) {
                                        if (index + 7 < indexHttps) {
                                            httpConfigRaw = resultStr.substring(
                                                    index + 7, indexHttps);
                                            // 读取request json
                                            String httpArr = allJson.getString("Http");
                                            List<Map<String, Object>> httpConfig = JsonUtils.parseJsonArray(httpArr);
                                            // 读取第一个item
                                            if (httpConfig != null && httpConfig.size() > 0) {
                                                Map<String, Object> mapJsonItem = httpConfig.get(0);
                                                if (mapJsonItem != null) {
                                                    boolean maaStart = (Boolean) mapJsonItem.get("MaaStart");
                                                    boolean IsAllMaa = (Boolean) mapJsonItem.get("IsAllMaa");
                                                    boolean maaTest = (Boolean) mapJsonItem.get("MaaTest");
                                                    int percent = Integer.parseInt((String) mapJsonItem.get("Percent"));
                                                    // TestReqCnt must unbox as an Integer and fastFirst
                                                    // as a Boolean; both are read as the same typed
                                                    // values as the HTTPS fields.
                                                    int testReqCnt = (Integer) mapJsonItem.get("TestReqCnt");
                                                    String[] maaDomains = (String[]) mapJsonItem.get("MaaDomain");
                                                    boolean fastFirst = (Boolean) mapJsonItem.get("fastFirst");
                                                    try {
                                                        // commonConfig is itself a JSON string. Any failure
                                                        // to read ProxyDnsCheck resets proxyDnsCheck to 0
                                                        // rather than aborting the config.
                                                        String commchkDnsstr = (String) mapJsonItem.get("commonConfig");
                                                        Map<String, Object> commchkDnsmap = JsonUtils.parseJsonObject(commchkDnsstr);
                                                        proxyDnsCheck = (Integer) commchkDnsmap.get("ProxyDnsCheck");
                                                    } catch (Exception e) {
                                                        proxyDnsCheck = 0;
                                                    }

                                                    Logger.log(TAG, "http config result MaaStart:" + maaStart + " IsAllMaa:"
                                                            + IsAllMaa + " MaaTest:" + maaTest + " percent:" + percent + " proxyDnsCheck:" + proxyDnsCheck);

                                                    MAAGlobal.isMAAFilter = !IsAllMaa;
                                                    // MAA_SAMPLE takes TestReqCnt, which the HTTPS
                                                    // branch logs but does not store.
                                                    MAAGlobal.MAA_SAMPLE = testReqCnt;
                                                    MAAGlobal.MAA_STATUS = maaStart ? (maaTest ? MAAGlobal.maa_status.SAMPLE : MAAGlobal.maa_status.OPEN)
                                                            : MAAGlobal.maa_status.CLOSE;
                                                    MAAGlobal.percent = percent;

                                                    // fastFirst=true maps to setProxyOrEncrypt(0), false
                                                    // to 1.
                                                    if (fastFirst) {
                                                        MAAGlobal.setProxyOrEncrypt(0);
                                                    } else {
                                                        MAAGlobal.setProxyOrEncrypt(1);
                                                    }

                                                    MAAGlobal.whiteList = Arrays.asList(maaDomains);

                                                    // The first started config loads the native library
                                                    // and starts the proxy. initProxy does not start the
                                                    // heartbeat itself. Later started configs skip the
                                                    // reload, pass the new raw config and DNS setting to
                                                    // the running proxy, and restart ProxyCheckThread.
                                                    if (maaStart && (!MAAGlobal.isMAA_PROXYINIT)) {
                                                        initProxy(mContext);
                                                    } else if (maaStart && (MAAGlobal.isMAA_PROXYINIT)) {
                                                        HookUtils.SetSnpxConfig(httpConfigRaw);
                                                        HookUtils.setDnsTaskCheck(proxyDnsCheck);
                                                        startCheckThread();
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        } else {
                            Logger.log(TAG, "getMAAConfig errorCode =" + errorCode);
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                        Logger.log(TAG,
                                "localThrowable:"
                                        + t.getMessage());
                    }
                }
            }
        }.start();
    }

    /**
     * 初始化代理
     */
    protected static void initProxy(Context mContext) {
        // Only ABIs that getCPUAbi maps to "arm" on API 14 or higher continue. Elsewhere
        // isMAA_PROXYINIT stays false, so each later config fetch tries again.
        String cpu_abi = getCPUAbi();
        if (!cpu_abi.equals("arm")
                || android.os.Build.VERSION.SDK_INT < 14) {
            Logger.log(TAG, "当前Library平台不支持，当前CPU类型:" + getCPUAbi()
                    + " sdk版本号:" + android.os.Build.VERSION.SDK_INT);
            return;
        }
        // loadLibrary writes a fresh copy of the asset into the files directory and loads it; if
        // that fails, neither init flag is set.
        if (!loadLibrary(mContext, "libnghttp2maa")) {
            return;
        }
        Logger.log(TAG, "ProxyLibrary加载成功");
        // 加载完proxy先SetSnpxConfig
        if (!TextUtils.isEmpty(httpConfigRaw)) {
            HookUtils.SetSnpxConfig(httpConfigRaw);
        }
        // The DNS setting is passed on even when no raw config was captured.
        HookUtils.setDnsTaskCheck(proxyDnsCheck);
        // startProxy returns the port actually used. A return of 0 keeps the previous
        // MAAGlobal.PROXY_PORT, and startCheckThread refuses to run while that port is -1.
        int ret = HookUtils.startProxy(MAAGlobal.getProxyParameter());
        HookUtils.snpxActive();
        HookUtils.setNetworkType(NetworkInfoUtils.getNetworkType(mContext));
        if (ret != 0) {//底层设置proxy端口
            MAAGlobal.PROXY_PORT = ret;
        }
        // Both flags are set only here, at the end of the full start sequence. isMAA_PROXYINIT
        // stops getMAAConfig from loading the library again.
        MAAGlobal.isMAA_PROXYINIT = true;
        MAAGlobal.isProxyInitFinish = true;
    }


    /**
     * 启动代理心跳检测线程
     */
    public static void startCheckThread() {
        // Runs only when HTTP acceleration is enabled, a network type is known, a proxy port
        // exists, initialisation has finished and the status is not CLOSE. All exceptions are
        // logged and swallowed.
        try {
            if (!GlobalContext.IsHttpFastest) {
                return;
            }
            String networkType = NetworkInfoUtils
                    .getNetworkType(GlobalContext.getContext());
            if (NetworkInfoUtils.NetworkType.EMPTY.equals(networkType)) {
                return;
            }
            if (MAAGlobal.PROXY_PORT != -1 && MAAGlobal.isProxyInitFinish
                    && (!MAAGlobal.MAA_STATUS.equals(MAAGlobal.maa_status.CLOSE))) {
                // The old thread sees running=false only at its next loop check, which can be up
                // to 40 s later in its sleep, so old and new threads can overlap briefly.
                synchronized (proxyLock) {
                    proxyThread.running = false;
                    proxyThread = new ProxyCheckThread(true);
                    proxyThread.setName("ProxyCheckThread");
                    proxyThread.start();
                    Logger.log(TAG, "ProxyCheckThread...startCheckThread ");
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "ProxyCheckThread...Exception e:" + e);
        }
    }

    /**
     * Same replace-and-start sequence as startCheckThread for HTTPS. It needs no proxy port, only
     * a non-CLOSE HTTPS status.
     */
    public static void startHttpsCheckThread() {
        try {
            if (!GlobalContext.IsHttpsFastest) {
                return;
            }
            String networkType = NetworkInfoUtils
                    .getNetworkType(GlobalContext.getContext());
            if (NetworkInfoUtils.NetworkType.EMPTY.equals(networkType)) {
                return;
            }
            if (!MAAGlobal.MAA_STATUS_HTTPS.equals(MAAGlobal.maa_status.CLOSE)) {
                synchronized (httpsLock) {
                    httpsThread.running = false;
                    httpsThread = new HttpsCheckThread(true);
                    httpsThread.setName("HttpsCheckThread");
                    httpsThread.start();
                }
            }

        } catch (Exception e) {
            Logger.log(TAG, "HttpsCheckThread...Exception e:" + e);
        }
    }

    /**
     * Clears the started flag at once. The thread itself exits at its next loop check, and the
     * reset first-check flag makes the next thread repeat its warm-up.
     */
    public static void closeCheckThread() {
        MAAGlobal.isMAA_START_PROXY = false;
        proxyThread.running = false;
        proxyFirstCheck = true;
    }

    /**
     * HTTPS counterpart of closeCheckThread, with the same deferred exit of the running thread.
     */
    public static void closeHttpsCheckThread() {
        MAAGlobal.isMAA_START_HTTPS = false;
        httpsThread.running = false;
        httpsFirstCheck = true;
    }

    /**
     * so加载，Hooklibrary
     */
    public static void initLibrary(boolean isDnsFastest, Context mContext) {
        // Loads the two hook libraries only when requested and only on ARM with API 14 or higher.
        // The result switches HookUtils hooking on or off.
        if (!isDnsFastest) {
            return;
        }
        String cpu_abi = getCPUAbi();
        if (!cpu_abi.equals("arm")
                || android.os.Build.VERSION.SDK_INT < 14) {
            Logger.log(TAG, "当前Library平台不支持，当前CPU类型:" + getCPUAbi()
                    + " sdk版本号:" + android.os.Build.VERSION.SDK_INT);
            return;
        }

        // The non-short-circuit & makes both loads run even if the first fails; the result is true
        // only when both succeed.
        boolean loadResult = loadLibrary(mContext, "libTKHooklib")
                & loadLibrary(mContext, "libonehook");

        if (loadResult) {
            Logger.log(TAG, "Library加载成功");
            HookUtils.setHookEnabled(true);
            return;
        } else {
            Logger.log(TAG, "Library加载失败");
            HookUtils.setHookEnabled(false);
            return;
        }
    }

    /**
     * 获取CPUAbi
     */
    public static String getCPUAbi() {
        // Any ABI containing "arm" or "ARM", such as "armeabi-v7a", collapses to "arm"; others,
        // such as "x86", are returned unchanged and fail the callers' "arm" test.
        String cpu_abi = android.os.Build.CPU_ABI;
        if (cpu_abi.contains("arm") || cpu_abi.contains("ARM")) {
            cpu_abi = "arm";
        }

        return cpu_abi;
    }


    /**
     * 加载指定的library
     *
     * @param mContext
     * @param libName  库的名称(不包含".so"), 对应的资产文件为"cpuAbi/libName"
     * @return 是否加载成功
     */
    public static boolean loadLibrary(final Context mContext,
                                      final String libName) {
        // An existing copy is deleted first, so every call rewrites the file from the asset.
        // openFileOutput with mode 0 writes into getFilesDir, the same path as destFile.
        String destDir = mContext.getFilesDir().getAbsolutePath();
        String destFile = destDir + File.separator + libName + ".so";
        File soFile = new File(destFile);
        if (soFile.exists()) {
            Logger.log(TAG, libName + " already exists delete it");
            if (soFile.delete() == false) {
                Logger.log(TAG, "failed to delete " + libName);
            }
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            String cpu_abi = getCPUAbi();
            // The asset is looked up as "<abi>/<libName>", for example "arm/libonehook", with no
            // ".so" suffix.
            String assetName = MessageFormat.format("{0}/{1}", cpu_abi,
                    libName);
            in = mContext.getAssets().open(assetName);
            out = mContext.openFileOutput(libName + ".so", 0);

            // Copies in 1 KB chunks. An IOException is only logged, and System.load is still
            // attempted below on whatever file exists.
            byte buffer[] = new byte[1024];
            int len;

            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Logger.logError(TAG, e.getMessage(), e);
        } finally {
            // The output is closed before the input; close errors are ignored.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }

        // The result rests only on whether System.load succeeds, not on whether the copy finished.
        if (!loadNativeLibrary(destFile)) {
            Logger.log(TAG, "try load library failture");
            return false;
        }
        return true;
    }

    /**
     * Catching Throwable also covers UnsatisfiedLinkError. The failed file is marked for deletion
     * at VM exit and false is returned.
     */
    private static boolean loadNativeLibrary(String absolutePath) {
        try {
            System.load(absolutePath);
        } catch (Throwable th) {
            new File(absolutePath).deleteOnExit();
            Logger.log(TAG,
                    "unable to install liblocalproxy    "
                            + th.getMessage());
            return false;
        }
        return true;
    }

    /**
     * https心跳检测线程
     */
    private static final class HttpsCheckThread extends Thread {
        /**
         * Volatile so that a false written by startHttpsCheckThread or closeHttpsCheckThread on
         * another thread is seen at the next loop check.
         */
        private volatile boolean running;
        /**
         * Timer state: while the app is in the background with backCheckEnabled, the timer is
         * reset on each pass; otherwise the loop exits once 2 minutes have passed since the timer
         * started.
         */
        private boolean backCheckStarted = false;
        private long backCheckStartTime = 0;
        private long backCheckTime = 0;

        public HttpsCheckThread(boolean t) {
            running = t;
        }

        /**
         * failCount counts consecutive failures. IOException and non-success responses add one,
         * and a success sets it to zero.
         */
        public final void run() {
            int failCount = 0;
            while (running) {
                try {
                    if (MAAGlobal.MAA_STATUS_HTTPS.equals(MAAGlobal.maa_status.CLOSE)
                            || failCount >= maxFailCount) {
                        MAAGlobal.isMAA_START_HTTPS = false;
                        httpsFirstCheck = true;
                        break;
                    }
                    // Example with the app in the foreground and 50 s sleeps: the timer starts at
                    // 0 s, checks run at 0, 50 and 100 s, and the pass at about 150 s is at least
                    // 120000 ms, so the loop exits before requesting.
                    if (!NetworkInfoUtils.isAppInForeground(GlobalContext.getContext()) && CheckConfig.backCheckEnabled) {
                        backCheckStarted = false;
                    } else if (!backCheckStarted) {
                        backCheckStartTime = System.currentTimeMillis();
                        backCheckStarted = true;
                    } else {
                        backCheckTime = System.currentTimeMillis();
                        if (backCheckTime - backCheckStartTime >= 2 * 60 * 1000) {
                            Logger.log(TAG,
                                    "HttpsCheckThread...(backchecktime - backcheckstarttime)"
                                            + (backCheckTime - backCheckStartTime));
                            MAAGlobal.isMAA_START_HTTPS = false;
                            httpsFirstCheck = true;
                            break;// 退出心跳检测
                        }
                    }
                    // https心跳检测，状态码为200
                    URL url = new URL(MAAGlobal.configHeartUrlHttps);
                    // A check succeeds only with status 200 and MAAGlobal.useH2OrSpdy set; the
                    // request goes through GlobalContext.snMaaOkUrlFactory to configHeartUrlHttps.
                    HttpURLConnection conn = (HttpURLConnection) GlobalContext.snMaaOkUrlFactory.open(url);
                    int statuscode = conn.getResponseCode();
                    if (statuscode == 200 && MAAGlobal.useH2OrSpdy) {
                        // The first success after a start sends two more requests to the same URL;
                        // their status codes are ignored.
                        if (httpsFirstCheck) {
                            httpsFirstCheck = false;
                            HttpURLConnection secondConn = (HttpURLConnection) GlobalContext.snMaaOkUrlFactory.open(url);
                            secondConn.getResponseCode();
                            HttpURLConnection thirdConn = (HttpURLConnection) GlobalContext.snMaaOkUrlFactory.open(url);
                            thirdConn.getResponseCode();
                        }
                        MAAGlobal.isMAA_START_HTTPS = true;
                        failCount = 0;
                    } else {
                        MAAGlobal.isMAA_START_HTTPS = false;
                        failCount++;
                    }
                } catch (java.io.IOException e) {
                    Logger.log(TAG, "HttpsCheckThread....IOException e " + e);
                    MAAGlobal.isMAA_START_HTTPS = false;
                    failCount++;
                } catch (Exception e) {
                    Logger.log(TAG, "HttpsCheckThread....Exception e " + e);
                    MAAGlobal.isMAA_START_HTTPS = false;
                    httpsFirstCheck = true;
                    break;
                }
                try {
                    // 50 seconds between checks, so five straight failures take roughly four
                    // sleeps before the loop exits.
                    Thread.sleep(50000);
                } catch (InterruptedException e) {
                    MAAGlobal.isMAA_START_HTTPS = false;
                    httpsFirstCheck = true;
                    break;
                }
            }
        }
    }

    /**
     * 代理心跳检测线程
     */
    private static final class ProxyCheckThread extends Thread {
        /**
         * Volatile for the same cross-thread stop signal as in HttpsCheckThread; the timer fields
         * below follow the same 2-minute rule.
         */
        private volatile boolean running;
        private boolean backCheckStarted = false;
        private long backCheckStartTime = 0;
        private long backCheckTime = 0;

        public ProxyCheckThread(boolean t) {
            running = t;
        }

        /**
         * repeatCount allows two immediate retries before a non-200 is counted. It is reset only
         * on success, so after two retries later failures count at once.
         */
        public final void run() {
            int statuscode;
            int failCount = 0;
            int repeatCount = 0;
            while (running) {
                // A new client is created per pass and shut down in finally; this also runs on the
                // continue used for retries.
                DefaultHttpClient httpClient = null;
                try {
                    if (MAAGlobal.MAA_STATUS.equals(MAAGlobal.maa_status.CLOSE)
                            || failCount >= maxFailCount) {
                        MAAGlobal.isMAA_START_PROXY = false;
                        proxyFirstCheck = true;
                        break;
                    }
                    if (!NetworkInfoUtils.isAppInForeground(GlobalContext.getContext()) && CheckConfig.backCheckEnabled) {
                        backCheckStarted = false;
                    } else if (!backCheckStarted) {
                        backCheckStartTime = System.currentTimeMillis();
                        backCheckStarted = true;
                    } else {
                        backCheckTime = System.currentTimeMillis();
                        if (backCheckTime - backCheckStartTime >= 2 * 60 * 1000) {
                            Logger.log(TAG,
                                    "ProxyCheckThread...(backchecktime - backcheckstarttime)"
                                            + (backCheckTime - backCheckStartTime));
                            MAAGlobal.isMAA_START_PROXY = false;
                            proxyFirstCheck = true;
                            break;// 退出心跳检测
                        }
                    }
                    // The probe runs only if "localhost" resolves to a loopback address; otherwise
                    // statuscode stays -1 and the pass counts as a failure.
                    String host = InetAddress.getByName("localhost").getHostAddress();
                    statuscode = -1;
                    if (host.equals("127.0.0.1") || host.equals("::1")) {
                        if (useUrlConnection) {
                            // Heartbeat: a GET to MAAGlobal.getHeartUrl() sent through the local
                            // HTTP proxy on PROXY_PORT.
                            Proxy p = new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress("127.0.0.1",
                                            MAAGlobal.PROXY_PORT));
                            URL url = new URL(MAAGlobal.getHeartUrl());
                            HttpURLConnection conn = (HttpURLConnection) url
                                    .openConnection(p);
                            statuscode = conn.getResponseCode();
                            conn.disconnect();
                            // The first success after a start also sends requests through port
                            // (PROXY_PORT-8123)/2+3000, with integer division; for example 8125
                            // gives 3001. These requests overwrite statuscode, so the 200 test
                            // below sees the last of them.
                            if (statuscode == 200 && proxyFirstCheck) {
                                try {
                                    proxyFirstCheck = false;
                                    p = new Proxy(Proxy.Type.HTTP,
                                            new InetSocketAddress("127.0.0.1", ((MAAGlobal.PROXY_PORT - 8123) / 2 + 3000)));
                                    url = new URL(MAAGlobal.getHeartUrl());
                                    conn = (HttpURLConnection) url.openConnection(p);
                                    statuscode = conn.getResponseCode();
                                    conn.disconnect();
                                    p = new Proxy(Proxy.Type.HTTP,
                                            new InetSocketAddress("127.0.0.1", ((MAAGlobal.PROXY_PORT - 8123) / 2 + 3000)));

                                    // Exceptions in this warm-up are swallowed, and statuscode
                                    // keeps whatever value it last received.
                                    url = new URL("http://images.example/uimg/cms/img/145821510115197461.png");
                                    conn = (HttpURLConnection) url.openConnection(p);
                                    statuscode = conn.getResponseCode();
                                    conn.disconnect();
                                } catch (Exception e) {

                                }
                            }
                        } else {
                            // Alternative probe through DefaultHttpClient with the same proxy
                            // address as DEFAULT_PROXY.
                            httpClient = new DefaultHttpClient();
                            HttpHost proxy = new HttpHost("127.0.0.1",
                                    MAAGlobal.PROXY_PORT);
                            httpClient.getParams().setParameter(
                                    ConnRoutePNames.DEFAULT_PROXY, proxy);
                            HttpGet request = new HttpGet(
                                    MAAGlobal.getHeartUrl());
                            HttpResponse hResp = httpClient
                                    .execute(request);
                            statuscode = hResp.getStatusLine()
                                    .getStatusCode();
                        }
                    }
                    Logger.log(TAG, "ProxyCheckThread....statuscode:"
                            + statuscode);
                    // Example of a run of failures: -1, -1, -1 uses the two retries without
                    // sleeping, then failCount becomes 1 and the loop sleeps 100 ms. The next
                    // failure gives 2 and 200 ms. The third and fourth give 3 and 4 with 40 s
                    // sleeps. At 5 the loop exits at its top.
                    if (statuscode == 200) {
                        MAAGlobal.isMAA_START_PROXY = true;
                    } else {
                        if (repeatCount < 2) {
                            repeatCount++;
                            continue;
                        }
                        MAAGlobal.isMAA_START_PROXY = false;
                        failCount++;
                    }
                    // 40 s after a success or after three or more failures; short 100 ms and 200
                    // ms pauses after the first two counted failures.
                    int i = 40000;
                    if (MAAGlobal.isMAA_START_PROXY) {
                        repeatCount = 0;
                        failCount = 0;
                    } else if (failCount == 1) {
                        i = 100;
                    } else if (failCount == 2) {
                        i = 200;
                    }
                    Thread.sleep(i);
                } catch (IOException e) {
                    Logger.log(TAG, "ProxyCheckThread....IOException e " + e);
                    MAAGlobal.isMAA_START_PROXY = false;
                    failCount++;
                } catch (InterruptedException e) {
                    MAAGlobal.isMAA_START_PROXY = false;
                    proxyFirstCheck = true;
                    break;
                } catch (Exception e) {
                    MAAGlobal.isMAA_START_PROXY = false;
                    proxyFirstCheck = true;
                    break;
                } finally {
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        }
    }
}
