/*
 * Measures frames per second on demand. start registers a Choreographer frame callback, and
 * doFrame re-posts itself until at least one second of System.nanoTime has passed. It then logs
 * the rate and clears the sampling flag, so the next start can begin a new window.
 */
package com.mivaro.statistics.agent.fps;

import android.view.Choreographer;

import com.mivaro.statistics.tools.StatLogger;

/**
 * 帧率监控：每次 start 在主线程按 Choreographer 的帧回调计数一秒，记录这一秒的帧率
 */
public final class CloudytraceFpsStateMonitor implements Choreographer.FrameCallback {
    private static final long WINDOW_NANOS = 1000000000L;
    private static final CloudytraceFpsStateMonitor instance = new CloudytraceFpsStateMonitor();

    private boolean sampling = false;
    private long windowStartNanos;
    private int frames;

    private CloudytraceFpsStateMonitor() {
    }

    public static CloudytraceFpsStateMonitor getInstance() {
        return instance;
    }

    /** 须在主线程调用，采样进行中时再次调用无效 */
    public void start() {
        if (sampling) {
            return;
        }
        sampling = true;
        windowStartNanos = System.nanoTime();
        frames = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        frames++;
        long elapsed = System.nanoTime() - windowStartNanos;
        if (elapsed < WINDOW_NANOS) {
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        // The rate is the frame count scaled to one second with integer division: 58 frames over
        // 1,020,000,000 ns gives 58 * 1,000,000,000 / 1,020,000,000 = 56.
        StatLogger.logDebug("fps:" + (frames * WINDOW_NANOS / elapsed));
        sampling = false;
    }
}
