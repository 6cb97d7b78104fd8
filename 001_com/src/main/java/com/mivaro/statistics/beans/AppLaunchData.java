/*
 * Immutable cold-start record; all four values are fixed in the constructor and toString joins
 * them in that order.
 */
package com.mivaro.statistics.beans;

import com.mivaro.statistics.agent.outenum.AppLaunchType;

/**
 * 冷启动数据：time|页面|耗时|启动方式
 */
public class AppLaunchData extends BaseBean {
    private final String time;
    private final String mainUrl;
    private final long duration;
    private final AppLaunchType launchType;

    public AppLaunchData(String time, String mainUrl, long duration, AppLaunchType launchType) {
        this.time = time;
        this.mainUrl = mainUrl;
        this.duration = duration;
        this.launchType = launchType;
    }

    @Override
    public String toString() {
        // For example, time "t", page "Main", 120 ms and icon give "t|Main|120|icon".
        return join(time, mainUrl, duration, launchType);
    }
}
