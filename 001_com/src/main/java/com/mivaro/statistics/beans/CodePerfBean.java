/*
 * Times one SQLite or JSON call. The constructor captures the start time and the constructing
 * thread's name, and callers add extras through the live map from getExtras. markEnd stamps the
 * end, and toString formats the start time and reports the difference.
 */
package com.mivaro.statistics.beans;

import com.mivaro.statistics.tools.StatisticsUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次 SQLite 或 JSON 调用的耗时：类型|标签|方法|开始时间|耗时|线程|附加信息(key#!#value 以 $^$ 连接)
 */
public class CodePerfBean extends BaseBean {

    public enum CodePerfType {
        SQLITE, JSON
    }

    private final CodePerfType type;
    private final String tag;
    private final String method;
    private final long startTime;
    private long endTime;
    private final String threadName;
    /**
     * LinkedHashMap keeps the extras in insertion order in the report.
     */
    private final Map<String, String> extras = new LinkedHashMap<String, String>();

    public CodePerfBean(CodePerfType type, String tag, String method) {
        this.type = type;
        this.tag = tag;
        this.method = method;
        this.startTime = System.currentTimeMillis();
        this.threadName = Thread.currentThread().getName();
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    /** 调用结束 */
    public void markEnd() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Call markEnd first: the duration is endTime - startTime, and endTime is 0 until then.
        return join(type, tag, method, StatisticsUtils.formatTimestamp(startTime), endTime - startTime, threadName,
                StatisticsUtils.joinMap(extras));
    }
}
