/*
 * Holds one ANR capture; toString reports the time and then the trace text passed through
 * StatisticsUtils.encodeBase64, while getContent still returns the raw text.
 */
package com.mivaro.statistics.beans;

import com.mivaro.statistics.tools.StatisticsUtils;

/**
 * 一条ANR记录：time|Base64(traces内容)
 */
public class AnrInfo extends BaseBean {
    private String time;
    private String content;

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return join(time, StatisticsUtils.encodeBase64(content));
    }
}
