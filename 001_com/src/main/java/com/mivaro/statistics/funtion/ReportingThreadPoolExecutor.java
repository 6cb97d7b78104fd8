/*
 * Thread pool whose afterExecute hook logs the failure of any finished task, whether a Runnable
 * threw directly or a task from submit captured the exception in its Future.
 */
package com.mivaro.statistics.funtion;

import com.mivaro.statistics.tools.StatLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SDK的线程池：任务中未捕获的异常记入日志，不影响宿主应用
 */
public final class ReportingThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * 以 SynchronousQueue 构建时为缓存线程池（无核心线程，最多 maxPoolSize 个），否则为固定 maxPoolSize 个线程
     */
    public ReportingThreadPoolExecutor(int maxPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        // Example: maxPoolSize 4 with a SynchronousQueue gives 0 core threads and at most 4, and
        // idle threads end after keepAliveTime; with any other queue, core and maximum are both 4.
        super(workQueue instanceof SynchronousQueue ? 0 : maxPoolSize, maxPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (t == null && r instanceof Future<?>) {
            // A task from submit stores its exception in the Future instead of passing it as t.
            // get on the finished task returns at once and rethrows it; the ExecutionException is
            // unwrapped to its cause, and a cancellation is logged as it is.
            try {
                ((Future<?>) r).get();
            } catch (Exception e) {
                t = e.getCause() != null ? e.getCause() : e;
            }
        }
        if (t != null) {
            StatLogger.logError("task failed", t);
        }
    }
}
