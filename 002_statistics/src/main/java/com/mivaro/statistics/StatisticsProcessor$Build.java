/*
 * Collects analytics startup settings through chained setters that each return the same builder,
 * then applies them to the shared StatisticsProcessor.core when start runs; debug defaults to off
 * and location to on.
 */
package com.mivaro.statistics;

import android.content.Context;

/**
 * 构建者
 */
public class StatisticsProcessor$Build {

    private String appKey;
    private String channel;
    private boolean isDebug = false;
    private boolean isEnableLocation = true;

    public StatisticsProcessor$Build setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public StatisticsProcessor$Build setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public StatisticsProcessor$Build enableLocation(boolean isEnableLocation) {
        this.isEnableLocation = isEnableLocation;
        return this;
    }

    public StatisticsProcessor$Build enableDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    /**
     * core is assigned only in StatisticsProcessor's constructor, so getInstance must have run
     * first. init takes the application context before any other core call, and a null appKey
     * still reaches core.setAppKey before the exception is thrown. A null channel is simply not
     * forwarded.
     */
    public void start(Context context) {
        StatisticsProcessor.core.init(this.isEnableLocation, context.getApplicationContext());
        StatisticsProcessor.core.setAppKey(this.appKey);
        if (this.appKey == null) {
            throw new RuntimeException("appkey can not be empty!!");
        }
        if (this.channel != null) {
            StatisticsProcessor.core.setChannel(this.channel);
        }
        StatisticsProcessor.core.setDebug(this.isDebug);
    }
}
