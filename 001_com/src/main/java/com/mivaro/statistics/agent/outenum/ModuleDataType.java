/*
 * One constant per ModuleData timestamp setter, in report order.
 */
package com.mivaro.statistics.agent.outenum;

/**
 * 模块初始化的阶段
 */
public enum ModuleDataType {
    httpStart, httpEnd, jsonStart, jsonEnd, viewStart, viewEnd, moduleEnd
}
