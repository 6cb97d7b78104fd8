/*
 * Two static, final, never-replaced ArrayLists act as shared queues for slow-function and ADR
 * beans; the class cannot be instantiated.
 */
package com.mivaro.statistics.agent.tracing;

import com.mivaro.statistics.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 慢函数与ADR数据的收集队列，由改写工具插入的埋点写入，StatisticsService 发送时取出
 */
public final class TraceMachine {
    public static final List<BaseBean> mTraceList = new ArrayList<BaseBean>();
    public static final List<BaseBean> mAdrList = new ArrayList<BaseBean>();

    private TraceMachine() {
    }
}
