/*
 * The only value, icon, is reported by its name in AppLaunchData.
 */
package com.mivaro.statistics.agent.outenum;

/**
 * 冷启动方式
 */
public enum AppLaunchType {
    icon
}
