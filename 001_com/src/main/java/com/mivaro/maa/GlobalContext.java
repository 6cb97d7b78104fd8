/*
 * Holds the acceleration switches and the app Context in static fields and drives HttpOptimizer
 * from them. setContext stores the context and flags, then asks HttpOptimizer to load the native
 * library and then fetch the remote config. Resume and Pause start and stop the HTTP and HTTPS
 * heartbeat threads together. networkChange records the new connection type before restarting both
 * heartbeats. The volatile flags let threads other than the caller see the latest values.
 */
package com.mivaro.maa;

import android.content.Context;

import com.mivaro.maa.http.HttpOptimizer;
import com.mivaro.maa.log.Logger;
import com.mivaro.maa.utils.HookUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

/**
 * 请求加速的入口：保存开关，按开关加载 Hook 库、拉取加速配置，并随前后台与网络变化启停心跳
 */
public class GlobalContext {
    private static Context context;
    public static volatile boolean IsDnsFastest = false;
    public static volatile boolean IsHttpFastest = false;
    public static volatile boolean IsHttpsFastest = false;
    public static volatile String lastValidConnectType = "";
    public static volatile String curValidConnectType = "";
    /** HTTPS 加速通道 */
    public static OkUrlFactory snMaaOkUrlFactory = new OkUrlFactory(new OkHttpClient());

    static {
        // The channel's okhttp client offers HTTP/2 and SPDY by default, which the HTTPS
        // heartbeat requires.
        MAAGlobal.useH2OrSpdy = true;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx, boolean debug, boolean dnsFastest, boolean httpFastest,
                                  boolean httpsFastest, String maaKey) {
        // Assigned before the HttpOptimizer calls below, so getContext already returns ctx while
        // they run; before the first setContext it returns null.
        context = ctx;
        Logger.debug = debug;
        IsDnsFastest = dnsFastest;
        IsHttpFastest = httpFastest;
        IsHttpsFastest = httpsFastest;
        HttpOptimizer.initLibrary(dnsFastest, ctx);
        HttpOptimizer.getMAAConfig(httpFastest, httpsFastest, maaKey, ctx);
    }

    /** 回到前台：重新开始心跳检测 */
    public static void Resume() {
        HttpOptimizer.startCheckThread();
        HttpOptimizer.startHttpsCheckThread();
    }

    /** 进入后台：停止心跳检测 */
    public static void Pause() {
        HttpOptimizer.closeCheckThread();
        HttpOptimizer.closeHttpsCheckThread();
    }

    /** 网络变化：通知代理并按新网络重新开始心跳 */
    public static void networkChange(String connectType) {
        // Shifts the history by one: after changes to "wifi" and then "4g", last holds "wifi" and
        // cur holds "4g".
        lastValidConnectType = curValidConnectType;
        curValidConnectType = connectType;
        if (MAAGlobal.isMAA_PROXYINIT) {
            HookUtils.setNetworkType(connectType);
        }
        Resume();
    }
}
