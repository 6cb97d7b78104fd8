package com.mivaro.statistics.agent.fps;

import android.view.Choreographer;

import com.mivaro.statistics.tools.StatLogger;

/**
 * 帧率监控：在主线程按 Choreographer 的帧回调计数，每秒记录一次帧率
 */
public final class CloudytraceFpsStateMonitor implements Choreographer.FrameCallback {
    private static final CloudytraceFpsStateMonitor instance = new CloudytraceFpsStateMonitor();

    private boolean started = false;
    private long windowStartNanos = 0;
    private int frames = 0;

    private CloudytraceFpsStateMonitor() {
    }

    public static CloudytraceFpsStateMonitor getInstance() {
        return instance;
    }

    /** 须在主线程调用，重复调用无效 */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        windowStartNanos = 0;
        frames = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (windowStartNanos == 0) {
            windowStartNanos = frameTimeNanos;
        }
        frames++;
        long elapsed = frameTimeNanos - windowStartNanos;
        if (elapsed >= 1000000000L) {
            StatLogger.logDebug2("fps:" + (frames * 1000000000L / elapsed));
            windowStartNanos = frameTimeNanos;
            frames = 0;
        }
        Choreographer.getInstance().postFrameCallback(this);
    }
}
