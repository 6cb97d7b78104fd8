package com.mivaro.maa.config;

/**
 * 心跳检测配置
 */
public class CheckConfig {
    /** 应用在后台时心跳检测超过两分钟即停止 */
    public static volatile boolean backCheckEnabled = true;
}
