/*
 * Turns the server's settings JSON into an object that starts from fixed defaults, and caches the
 * last result in static fields. parse is synchronized. It compares the incoming text with the last
 * text seen and, on a match, returns the cached instance, so repeated calls share one mutable
 * object. The getters expose each value, and the two setters overwrite the URL sample rates on
 * that shared instance. If reading fails part way, the fields read before the failure keep their
 * parsed values and the rest keep their defaults.
 */
package com.mivaro.statistics.config;

import android.text.TextUtils;

import com.mivaro.statistics.tools.StatLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 服务端下发的采集设置（JSON，键名同字段名）。缺少的键、空或无法解析的 JSON 取默认值。
 * 同一 JSON 返回同一对象，所以接口对采样率的修改在设置更新前一直有效。
 */
public final class SdkSetting {
    /**
     * Text of the most recent input, compared with TextUtils.equals, so null matches null.
     */
    private static String lastJson;
    /**
     * Instance returned for a repeated input; replaced by every parse of different text.
     */
    private static SdkSetting last;
    /** 采样总开关，1 为采样 */
    private int samplingSwitch = 1;
    /** 自定义数据采样率 0-100 */
    private int customSampleRate = 100;
    /** 日志非急时采样率 */
    private int normalLogRate = 100;
    /** 日志急时采样率 */
    private int urgentLogRate = 100;
    /** HTTP 采集方式：0 不采，1 全部 URL，其他只采白名单 */
    private int httpCollectType = 1;
    /** 收集策略，1 为按采样率收集 */
    private int collectionStrategy = 1;
    /** WebView 采样率 */
    private int sampleRate = 100;
    /** 非资源 URL 采样率 */
    private int urlSampleRate = 100;
    /** 资源 URL 采样率 */
    private int imageSampleRate = 100;
    /** 代码性能采样率 */
    private int codePerfSampleRate = 100;
    /** 慢函数采样率 */
    private int slowPerfSampleRate = 100;
    /** socket 采样率 */
    private int socketSampleRate = 100;
    /** WebView 页面性能采样率 */
    private int perfPercent = 100;
    /** WebView 时延阈值 */
    private int webviewLatency = 0;
    /** 崩溃采集级别，1、2 采集 */
    private int logLevel = 2;
    /** 忽略采样，全部收集 */
    private boolean collectAll = false;
    /** 收集全部错误 */
    private boolean collectionAllError = true;
    /** 收集 ajax 错误 */
    private boolean errorCollectEnabled = true;
    /** 收集 HTTP 错误 */
    private boolean httpErrorSamp = true;
    /** 仅在 wifi 下发送 */
    private boolean wifiOnly = false;
    /** 失败请求做网络检测 */
    private boolean netCheckEnabled = true;
    /** 收集 WebView */
    private boolean webViewCollectEnabled = true;
    /** 收集 ADR */
    private boolean adrEnabled = true;
    /** 收集 ANR */
    private boolean anrEnabled = true;
    /**
     * Stays empty unless the JSON supplies settingKey.
     */
    private String settingKey = "";
    /** URL 正则到采样率 */
    private Map<String, Integer> urlWhiteList = new HashMap<String, Integer>();

    /**
     * Returns the cached instance whenever the input equals the previous input, including a
     * repeated null. Any other input builds a fresh instance, so rates changed through the setters
     * are lost once different JSON arrives.
     */
    public static synchronized SdkSetting parse(String json) {
        // The check on last stops the first call with null input, which equals the initial null
        // lastJson, from returning null; that call still builds an instance.
        if (last != null && TextUtils.equals(json, lastJson)) {
            return last;
        }
        SdkSetting setting = new SdkSetting();
        // Null or empty input skips parsing, and the new instance keeps every default.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                // Each opt call falls back to the field's current default when the key is missing
                // or its value can't be coerced, so a partial JSON overrides only the keys it
                // names; for example {"sampleRate":30} changes sampleRate alone.
                setting.samplingSwitch = obj.optInt("samplingSwitch", setting.samplingSwitch);
                setting.customSampleRate = obj.optInt("customSampleRate", setting.customSampleRate);
                setting.normalLogRate = obj.optInt("normalLogRate", setting.normalLogRate);
                setting.urgentLogRate = obj.optInt("urgentLogRate", setting.urgentLogRate);
                setting.httpCollectType = obj.optInt("httpCollectType", setting.httpCollectType);
                setting.collectionStrategy = obj.optInt("collectionStrategy", setting.collectionStrategy);
                setting.sampleRate = obj.optInt("sampleRate", setting.sampleRate);
                setting.urlSampleRate = obj.optInt("urlSampleRate", setting.urlSampleRate);
                setting.imageSampleRate = obj.optInt("imageSampleRate", setting.imageSampleRate);
                setting.codePerfSampleRate = obj.optInt("codePerfSampleRate", setting.codePerfSampleRate);
                setting.slowPerfSampleRate = obj.optInt("slowPerfSampleRate", setting.slowPerfSampleRate);
                setting.socketSampleRate = obj.optInt("socketSampleRate", setting.socketSampleRate);
                setting.perfPercent = obj.optInt("perfPercent", setting.perfPercent);
                setting.webviewLatency = obj.optInt("webviewLatency", setting.webviewLatency);
                setting.logLevel = obj.optInt("logLevel", setting.logLevel);
                setting.collectAll = obj.optBoolean("collectAll", setting.collectAll);
                setting.collectionAllError = obj.optBoolean("collectionAllError", setting.collectionAllError);
                setting.errorCollectEnabled = obj.optBoolean("errorCollectEnabled", setting.errorCollectEnabled);
                setting.httpErrorSamp = obj.optBoolean("httpErrorSamp", setting.httpErrorSamp);
                setting.wifiOnly = obj.optBoolean("wifiOnly", setting.wifiOnly);
                setting.netCheckEnabled = obj.optBoolean("netCheckEnabled", setting.netCheckEnabled);
                setting.webViewCollectEnabled = obj.optBoolean("webViewCollectEnabled", setting.webViewCollectEnabled);
                setting.adrEnabled = obj.optBoolean("adrEnabled", setting.adrEnabled);
                setting.anrEnabled = obj.optBoolean("anrEnabled", setting.anrEnabled);
                setting.settingKey = obj.optString("settingKey", setting.settingKey);
                // optJSONObject gives null for a missing or non-object value, and the whitelist
                // then stays empty.
                JSONObject whiteList = obj.optJSONObject("urlWhiteList");
                if (whiteList != null) {
                    for (Iterator<String> keys = whiteList.keys(); keys.hasNext(); ) {
                        String regEx = keys.next();
                        // getInt throws on a rate that is not numeric, which ends the loop. The
                        // entries already put stay, and every scalar field is already assigned by
                        // this point.
                        setting.urlWhiteList.put(regEx, whiteList.getInt(regEx));
                    }
                }
            } catch (Exception e) {
                // The error is only logged; the partly filled instance is still cached and
                // returned below.
                StatLogger.logError("setting parse error: " + e.getMessage());
            }
        }
        // Cached even after a failed parse, so the same malformed text is not parsed again on
        // later calls.
        lastJson = json;
        last = setting;
        return setting;
    }

    public int getSamplingSwitch() {
        return samplingSwitch;
    }

    public int getCustomSampleRate() {
        return customSampleRate;
    }

    public int getNormalLogRate() {
        return normalLogRate;
    }

    public int getUrgentLogRate() {
        return urgentLogRate;
    }

    public int getHttpCollectType() {
        return httpCollectType;
    }

    public int getCollectionStrategy() {
        return collectionStrategy;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getUrlSampleRate() {
        return urlSampleRate;
    }

    public int getImageSampleRate() {
        return imageSampleRate;
    }

    public int getCodePerfSampleRate() {
        return codePerfSampleRate;
    }

    public int getSlowPerfSampleRate() {
        return slowPerfSampleRate;
    }

    public int getSocketSampleRate() {
        return socketSampleRate;
    }

    public int getPerfPercent() {
        return perfPercent;
    }

    public int getWebviewLatency() {
        return webviewLatency;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public boolean isCollectAll() {
        return collectAll;
    }

    public boolean isCollectionAllError() {
        return collectionAllError;
    }

    public boolean isErrorCollectEnabled() {
        return errorCollectEnabled;
    }

    public boolean isHttpErrorSamp() {
        return httpErrorSamp;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isNetCheckEnabled() {
        return netCheckEnabled;
    }

    public boolean isWebViewCollectEnabled() {
        return webViewCollectEnabled;
    }

    public boolean isAdrEnabled() {
        return adrEnabled;
    }

    public boolean isAnrEnabled() {
        return anrEnabled;
    }

    public String getSettingKey() {
        return settingKey;
    }

    /**
     * Returns the live map, so a caller's changes alter the cached setting that every later parse
     * of the same JSON returns.
     */
    public Map<String, Integer> getUrlWhiteList() {
        return urlWhiteList;
    }

    /** 非资源 URL 采样率 */
    public void setNoResUrlSamplingRate(int rate) {
        // Changes the shared cached instance, so every holder of the result for the same JSON sees
        // the new rate.
        this.urlSampleRate = rate;
    }

    /** 资源 URL 采样率 */
    public void setResUrlSamplingRate(int rate) {
        // Same sharing as the setter above; the value stays in place until a different JSON is
        // parsed.
        this.imageSampleRate = rate;
    }
}
