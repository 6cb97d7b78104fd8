package com.mivaro.statistics;

import android.content.Context;

import com.mivaro.maa.GlobalContext;
import com.mivaro.maa.MAAGlobal;
import com.mivaro.statistics.agent.outenum.AppLaunchType;
import com.mivaro.statistics.agent.outenum.ModuleDataType;
import com.mivaro.statistics.tools.StatisticsService;
import com.mivaro.statistics.tools.netcheck.CheckTaskManager;

/**
 * 统计SDK入口类
 */
public class CloudytraceStatisticsProcessor {

    private static StatisticsService mStatisticsService;

    /**
     * volatile is required for the double-checked locking in getInstance, so that no thread sees a
     * partly constructed instance.
     */
    private static volatile CloudytraceStatisticsProcessor statisticsProcessor;

    private static Build mBuild;

    /**
     * The constructor fills the static fields that every public method reads. Until setAppKey has
     * run, mStatisticsService is null.
     */
    private CloudytraceStatisticsProcessor() {
        mStatisticsService = StatisticsService.getInstance();
        mBuild = new Build();
    }

    /**
     * 获取单例的对象
     *
     * @return StatisticsProcessor
     */
    private static CloudytraceStatisticsProcessor getInstance() {
        if (statisticsProcessor == null) {
            synchronized (CloudytraceStatisticsProcessor.class) {
                if (statisticsProcessor == null) {
                    statisticsProcessor = new CloudytraceStatisticsProcessor();
                }
            }
        }
        return statisticsProcessor;
    }

    /**
     * 初始化 设置 appkey
     *
     * @param appKey 申请的appkey
     */
    public static Build setAppKey(String appKey) {
        // This call is made only for its side effect of creating the instance. Every setAppKey
        // call returns the same shared Build, so earlier builder settings stay in place.
        getInstance();
        return mBuild.setAppKey(appKey);
    }

    /**
     * 设置手机型号
     *
     * @param cellPhoneType 手机型号
     **/
    public static void setCellPhoneType(String cellPhoneType) {
        // Like every facade method below, this does nothing (or returns null/false) until
        // setAppKey has been called.
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.setCellPhoneType(cellPhoneType);
    }

    /**
     * 服务器地址选择接口
     *
     * @param prdorsit 环境类型
     */
    public static void setUrlsitOrprd(int prdorsit) {
        if (mStatisticsService == null) {
            return;
        }
        // start() also calls setServerIndex with the Build value (default 1). A value set here before
        // start is overwritten by that call.
        mStatisticsService.setServerIndex(prdorsit);
    }

    /**
     * 页面onResume回调
     *
     * @param activity activity对象
     */
    public static void onResume(Context activity) {
        if (mStatisticsService == null) {
            return;
        }
        // A null page name is passed on; the two-argument overload supplies an explicit name.
        mStatisticsService.onResume(activity, null);
    }

    /**
     * 页面手动埋点
     *
     * @param activity 上下文
     * @param pageName 页面名字
     */
    public static void onResume(Context activity, String pageName) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.onResume(activity, pageName);
    }

    /**
     * 页面onPause回调
     *
     * @param activity 上下文
     */
    public static void onPause(Context activity) {
        if (mStatisticsService == null) {
            return;
        }
        // The context is not used; only the service's onPause is called.
        mStatisticsService.onPause();
    }

    /**
     * 页面跳转接口
     *
     * @param context 上下文
     * @param url     页面url
     */
    public static void setPageTraceName(Context context, String url) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.recordPageTrace(context, url);
    }

    /**
     * 性能数据存储接口
     *
     * @param perftype            性能指标
     * @param sinalStrength       网络信号强度
     * @param responsetime        数据响应时间
     * @param requestctlongth     请求数据长度
     * @param responsectlongth    返回数据长度
     */
    public static void setPerfData(String perftype, String sinalStrength, String responsetime, String requestctlongth, String responsectlongth) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.recordPerf(perftype, sinalStrength, responsetime, requestctlongth, responsectlongth);
    }

    /**
     * 用户自定义数据上传
     *
     * @param type   消息类型
     * @param key    埋点key
     * @param object json数据
     */
    public static void setCustomData(String type, String key, Object object) {
        if (mStatisticsService == null) {
            return;
        }
        // Defaults: not sampled and not sent immediately.
        mStatisticsService.recordCustomData(type, key, object, false, false);
    }

    /**
     * 用户自定义数据上传
     *
     * @param type     消息类型
     * @param key      埋点key
     * @param object   json数据
     * @param isSample 是否采样
     */
    public static void setCustomData(String type, String key, Object object, boolean isSample) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.recordCustomData(type, key, object, isSample, false);
    }

    /**
     * 用户自定义数据上传
     *
     * @param type              消息类型
     * @param key               埋点key
     * @param object            json数据
     * @param isSample          是否采样
     * @param isSendImmediately 是否立即发送
     */
    public static void setCustomData(String type, String key, Object object, boolean isSample, boolean isSendImmediately) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.recordCustomData(type, key, object, isSample, isSendImmediately);
    }

    /**
     * 设置用户id接口
     *
     * @param userId 用户id
     */
    public static void setUserId(String userId) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.setUserId(userId);
    }

    /**
     * 设置非url采样率的接口
     *
     * @param nourlsamplingrate 采样率
     */
    @Deprecated
    public static void setNoResUrlSamplingRate(int nourlsamplingrate) {
        if (mStatisticsService == null) {
            return;
        }
        // Writes straight into the service settings, bypassing the sampling rule fetched through
        // the listener.
        mStatisticsService.getSetting().setNoResUrlSamplingRate(nourlsamplingrate);
    }

    /**
     * 设置url采样率的接口
     *
     * @param samplingrate 采样率
     */
    @Deprecated
    public static void setResUrlSamplingRate(int samplingrate) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.getSetting().setResUrlSamplingRate(samplingrate);
    }

    /**
     * H5标识
     *
     * @param isWebViewFaster boolean true:h5  false:native
     */
    private static void setWebViewFaster(boolean isWebViewFaster) {
        MAAGlobal.isWebViewFaster = isWebViewFaster;
    }

    /**
     * 冷启动时间统计接口
     *
     * @param appLaunchType 启动方式，为空时按icon启动
     * @param mainUrl       页面名
     * @param launchTime    总时间，小于0时按0计
     */
    public static void setAppLaunchTimeData(AppLaunchType appLaunchType, String mainUrl, long launchTime) {
        if (mStatisticsService == null) {
            return;
        }
        // Clamps a negative duration to zero, for example -5 becomes 0. A null launch type counts
        // as an icon launch.
        launchTime = launchTime < 0 ? 0 : launchTime;
        appLaunchType = appLaunchType == null ? AppLaunchType.icon : appLaunchType;
        mStatisticsService.recordColdStart(appLaunchType, mainUrl, launchTime);
    }

    /**
     * 模块初始化统计开始
     *
     * @param moduleName 模块名称
     * @param requestURL 请求地址
     * @return
     */

    public static String moduleStart(String moduleName, String requestURL) {
        if (mStatisticsService == null) {
            // Returns null before initialization. Otherwise, pass the returned id to
            // setModuleInitTimeData to close this module's measurement.
            return null;
        }
        return mStatisticsService.startModule(moduleName, requestURL);
    }

    /**
     * 模块初始化统计
     *
     * @param: dataType 模块状态
     * @param: uuid
     * @return: void
     */
    public static void setModuleInitTimeData(ModuleDataType dataType, String uuid) {
        if (mStatisticsService == null) {
            return;
        }
        // The uuid must be the value returned by moduleStart.
        mStatisticsService.recordModuleTime(dataType, uuid);
    }

    /**
     * 日志上传，结果通过监听回调
     *
     * @param path                             日志存储路径
     * @param object
     * @param isSample                         是否采样
     * @param isSendImmediately                是否立即发送
     * @param isDeleteLogSourceFile            是否删除日志源文件
     * @param cloudytraceLogFileUploadListener CloudytraceLogFileUploadListener
     */
    public static void uploadLogFile(String path, Object object, boolean isSample, boolean isSendImmediately,
                                     boolean isDeleteLogSourceFile, CloudytraceLogFileUploadListener cloudytraceLogFileUploadListener) {
        if (mStatisticsService == null) {
            return;
        }
        // Both uploadLogFile overloads pass the same fixed true/false pair for the two extra
        // uploadLog flags. Only this overload reports progress through the listener.
        mStatisticsService.uploadLog(path, object, isSample, isSendImmediately, isDeleteLogSourceFile, true, false, cloudytraceLogFileUploadListener);
    }

    /**
     * 日志上传
     *
     * @param: path                  日志存储路径
     * @param: object
     * @param: isSample              是否采样
     * @param: isSendImmediately     是否立即发送
     * @param: isDeleteLogSourceFile 是否删除日志源文件
     * @return: boolean
     */
    public static boolean uploadLogFile(String path, Object object, boolean isSample, boolean isSendImmediately, boolean isDeleteLogSourceFile) {
        if (mStatisticsService == null) {
            return false;
        }
        // Returns false before initialization; otherwise it returns the result of uploadLog. No
        // listener is notified.
        return mStatisticsService.uploadLog(path, object, isSample, isSendImmediately, isDeleteLogSourceFile, true, false, null);
    }

    /**
     * 设置本地日志最大缓存
     *
     * @param mMaxLogSize 缓存大小
     * @return: void
     */
    public static void setLogFileCacheSize(long mMaxLogSize) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.setMaxLogSize(mMaxLogSize);
    }

    /**
     * 获取自定义采样配置
     */
    public static String getCustomSampling() {
        if (mStatisticsService == null) {
            return null;
        }
        return mStatisticsService.getSettingKey();
    }

    //定位自定义接口
    public static void setCustomLocation(String country, String province, String city, String street, String longitude, String latitude) {
        if (mStatisticsService == null) {
            return;
        }
        mStatisticsService.setLocation(country, street, province, city, longitude, latitude);
    }

    /**
     * 埋点日志是否进行采集
     *
     * @param isUrgentUpload false 非急时采样率 true 急时采样率
     * @return 是否进行采样
     */
    public static boolean isLogFileSampling(boolean isUrgentUpload) {
        if (mStatisticsService == null) {
            return false;
        }
        // true checks the urgent sampling decision and false checks the normal one. Before
        // initialization, this always returns false.
        return isUrgentUpload ? mStatisticsService.isUrgentSampled() : mStatisticsService.isNormalSampled();
    }

    /**
     * Settings are only stored here and take effect in start(). Obtain the builder through
     * setAppKey: a builder created with new Build() before that fails in start(), because
     * mStatisticsService is still null.
     */
    public static class Build {
        // 业务类型（后台填写的appkey）
        private String appKey;
        private String channel;
        /**
         * Its setter is private, so from outside this file the value is always 0.
         */
        private int encrypt = 0;

        // 是否更新采样率 默认是true
        private boolean isUpdateRatio = true;
        private boolean isEnableLocation = true;
        private boolean isDebug;
        private int prdorsit = 1;
        private String maaKey;

        /**
         * The DNS and HTTP flags have private setters, so outside callers can change only
         * isHttpsFastest.
         */
        private boolean isDnsFastest = false;
        private boolean isHttpFastest = false;
        private boolean isHttpsFastest = false;

        private boolean isCatchCrash = true;//闪退捕获 默认 开启崩溃采集
        private boolean isCatchNativeCrash = true;//native 闪退捕获 默认 开启崩溃采集
        /**
         * 上传请求加参
         */
        private String proxyParameter;
        private CloudytraceListener listener;

        public Build setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Build setIsUpdateRatio(boolean isUpdateRatio) {
            this.isUpdateRatio = isUpdateRatio;
            return this;
        }

        public Build setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * 设置上传请求的代理参数
         *
         * @param proxyParameter
         */
        private Build setProxyParameter(String proxyParameter) {
            this.proxyParameter = proxyParameter;
            return this;
        }

        /**
         * 采样率获取回调
         */
        public Build setStatisticsListener(CloudytraceListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 设置是否开启定位
         *
         * @param isEnableLocation
         */
        public Build enableLocation(boolean isEnableLocation) {
            this.isEnableLocation = isEnableLocation;
            return this;
        }

        /**
         * 设置是不是开启debug模式
         *
         * @param isDebug
         */
        public Build enableDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        /**
         * 设置url环境
         *
         * @param urlType 环境类型
         */
        public Build setUrlsitOrprd(int urlType) {
            this.prdorsit = urlType;
            return this;
        }

        /**
         * 设置上传方式（直接上传、代理上传或加密）
         *
         * @param :prdorsit 上传方式
         * @return: Builder
         */
        private Build setProxyOrEncrypt(int prdorsit) {
            this.encrypt = prdorsit;
            return this;
        }

        /**
         * 设置maa的key
         *
         * @param maakey maa的key
         */
        private Build setMAAKey(String maakey) {
            this.maaKey = maakey;
            return this;
        }

        /**
         * @param isDnsFastest
         * @return
         * @description 设置是否使用DNS加速
         */
        private Build enableDnsAccelerate(boolean isDnsFastest) {
            this.isDnsFastest = isDnsFastest;
            return this;
        }

        /**
         * @param isHttpFastest
         * @return
         * @description 设置是否使用http加速
         */
        private Build enableHttpAccelerate(boolean isHttpFastest) {
            this.isHttpFastest = isHttpFastest;
            return this;
        }

        /**
         * @param isHttpsFastest
         * @return
         * @description 设置是否使用https加速
         */
        public Build enableHttpsAccelerate(boolean isHttpsFastest) {
            this.isHttpsFastest = isHttpsFastest;
            return this;
        }

        /**
         * @param isCatch 设置闪退捕获
         * @return 闪退捕获 默认 开启崩溃采集
         * @description 是否开启闪退捕获功能
         */
        public Build enableCrash(boolean isCatch) {
            this.isCatchCrash = isCatch;
            return this;
        }

        public Build enableNativeCrash(boolean isCatch) {
            this.isCatchNativeCrash = isCatch;
            return this;
        }

        /**
         * 启动Statistics服务
         *
         * @param context 上下文
         */
        public void start(Context context) {
            // Every setting up to setListener is pushed to the service before the appKey check. A
            // null appKey throws only after those values have already been applied.
            StatisticsService.setDebug(isDebug);
            mStatisticsService.setCollectEnabled(isCatchCrash);
            mStatisticsService.setNativeCrashEnabled(isCatchNativeCrash);
            mStatisticsService.setAppKey(appKey);
            // The channel is set before init, whose device task reads it.
            if (channel != null) {
                mStatisticsService.setChannel(channel);
            }
            // Location and CheckTaskManager receive the application context, not the one passed
            // in.
            mStatisticsService.init(isEnableLocation, context.getApplicationContext());
            mStatisticsService.setUpdateRatio(isUpdateRatio);
            mStatisticsService.setListener(listener);

            // Only null is rejected; an empty string passes this check.
            if (appKey == null) {
                throw new RuntimeException("appkey can not be empty!!");
            }
            // A null proxyParameter leaves the existing global value unchanged.
            // This overwrites any value set earlier through the static setUrlsitOrprd.
            mStatisticsService.setServerIndex(prdorsit);
            if (proxyParameter != null) {
                MAAGlobal.setProxyParameter(proxyParameter);
            }
            // Always pushed, even when left at its default.
            MAAGlobal.setProxyOrEncrypt(encrypt);
            // GlobalContext receives the context exactly as passed, unlike the two
            // application-context calls.
            GlobalContext.setContext(context, isDebug, isDnsFastest, isHttpFastest, isHttpsFastest, maaKey);
            CheckTaskManager.getInstance().setContext(context.getApplicationContext());
        }
    }
}
