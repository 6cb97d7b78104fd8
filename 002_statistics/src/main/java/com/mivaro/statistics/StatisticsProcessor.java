/*
 * Exposes the statistics engine as one lazily created singleton whose constructor fills two static
 * fields: core, the shared StatisticsManager, and builder, the one configuration builder. Setup
 * starts with setAppKey, which creates the singleton and hands back the builder so the caller can
 * chain settings and call start. Every other static method forwards straight to core without
 * calling getInstance, so they all rely on that setup having happened first. Activity lifecycle
 * calls map onto core's page and session methods, and the event and sampling methods pass their
 * arguments through unchanged.
 */
package com.mivaro.statistics;

import android.content.Context;

import com.mivaro.statistics.tools.StatisticsManager;

public class StatisticsProcessor {
    /**
     * Declared volatile so a thread that sees a non-null reference in the unlocked first check
     * also sees a fully constructed object.
     */
    private volatile static StatisticsProcessor instance;
    static StatisticsManager core;
    private static StatisticsProcessor$Build builder;

    /**
     * Uses double-checked locking, so the lock is taken only while instance is still null, and the
     * second check stops two racing threads from each building an object.
     */
    public static StatisticsProcessor getInstance() {
        if (instance == null) {
            synchronized (StatisticsProcessor.class) {
                if (instance == null) {
                    instance = new StatisticsProcessor();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once per process because of getInstance; it is the only place core and builder are set.
     */
    private StatisticsProcessor() {
        core = StatisticsManager.getInstance();
        builder = new StatisticsProcessor$Build();
    }

    /**
     * The entry point for configuration, because it calls getInstance before using builder.
     * Calling it again returns the same builder, so earlier settings carry over.
     */
    public static StatisticsProcessor$Build setAppKey(String appKey) {
        getInstance();
        return builder.setAppKey(appKey);
    }

    public static void setSessionID(String sessionId) {
        core.setSessionId(sessionId);
    }

    public static void setCellPhoneType(String cellPhoneType) {
        core.setCellPhoneType(cellPhoneType);
    }

    public static void setLogout() {
        core.logout();
    }

    public static void setUrlsitOrprd(int i) {
        core.setUrl(i);
    }

    public static void setCustomEvent(String pageName, String key, String value) {
        core.onCustomEvent(pageName, key, value);
    }

    public static void onResume(Context context) {
        core.onActivityResume(context);
    }

    public static void onPause(Context context, String pageName) {
        core.flushPages(context, pageName);
    }

    /**
     * Passes a null page name to flushPages, unlike the two-argument overload.
     */
    public static void onPause(Context context) {
        core.flushPages(context, null);
    }

    /**
     * Forwards to core's activity-pause handler rather than flushPages.
     */
    public static void onStop(Context context) {
        core.onActivityPause(context);
    }

    public static void setSearch(String keywords, String resultNumber, String categoryWord) {
        core.onSearch(keywords, resultNumber, categoryWord);
    }

    public static void setRegistr(String membershipNumber) {
        core.onRegister(membershipNumber);
    }

    public static void setOrder(String ordernumber, String paymentOrNot) {
        core.onOrder(ordernumber, paymentOrNot);
    }

    /**
     * The context argument is not used; only the session type is changed.
     */
    public static void stop(Context context) {
        core.changeSessionType(2);
    }

    public static void setExitTime(Context context, String time) {
        core.onSessionEnd(time);
    }

    public static void setPerfData(String startTime, String requestUrl, String suspendTime, String statusCode, String dataPacket) {
        core.onPerfData(startTime, requestUrl, suspendTime, statusCode, dataPacket);
    }

    public static void setCustomData(String dataName, String dataValue, Object data) {
        core.onCustomData(dataName, dataValue, data);
    }

    public static void setPreviousVersionName(String previousVersionName) {
        core.setPreviousVersionName(previousVersionName);
    }

    /**
     * Reorders arguments on the way to core: country is not forwarded, an empty string fills the
     * fourth slot, and latitude goes before longitude.
     */
    public static void setLocation(String country, String province, String city, String district, String longitude, String latitude) {
        core.setLocation(province, city, district, "", latitude, longitude);
    }

    /**
     * The value goes to core's landing-page setter.
     */
    public static void setLoginName(String landingPage) {
        core.setLandingPage(landingPage);
    }

    public static void setMembershipNumber(String msNumber) {
        core.setMsNumber(msNumber);
    }

    public static void setNoResUrlSamplingRate(int httpSampleRate) {
        core.setHttpSampleRate(httpSampleRate);
    }

    public static void setResUrlSamplingRate(int rHttpSampleRate) {
        core.setRHttpSampleRate(rHttpSampleRate);
    }
}
