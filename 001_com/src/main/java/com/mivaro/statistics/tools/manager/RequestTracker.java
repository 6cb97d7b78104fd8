/*
 * Keeps one HttpInformationEntry per thread and decides when it is handed on. current() returns
 * this thread's tracker, creating one if needed. markComplete or recordResponse stamp the end time
 * and set COMPLETE. flush acts only after that, and it removes the tracker so the thread's next
 * request starts fresh.
 */
package com.mivaro.statistics.tools.manager;

import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.tools.SNInstrumentation;
import com.mivaro.statistics.tools.StatisticsUtils;

public final class RequestTracker {
    /**
     * Tracker of the request in progress on the current thread.
     */
    protected static final ThreadLocal<RequestTracker> threadLocal = new ThreadLocal<>();

    private HttpInformationEntry entry;

    protected RequestTracker() {
        // Because registration happens in the constructor, creating a tracker always replaces
        // whatever this thread held.
        threadLocal.set(this);
    }

    public static void clearCurrent() {
        threadLocal.remove();
    }

    public static boolean isAbsent() {
        return threadLocal.get() == null;
    }

    public static RequestTracker current() {
        RequestTracker tracker = threadLocal.get();
        if (tracker == null) {
            return new RequestTracker();//each thread has a RequestTracker
        }
        return tracker;
    }

    /**
     * Once the request is complete, hands its entry on (unless a network check is needed)
     * and clears this thread's tracker.
     */
    public final synchronized void flush() {
        if (isComplete()) {
            if (!StatisticsUtils.needNetCheck(getEntry())) {
                SNInstrumentation.SyncHttpList(getEntry());
            }

            // Removal happens even when the entry was not synced, so a complete tracker never
            // survives a flush.
            threadLocal.remove();
        }
    }

    public final void recordResponse(long size, int code, String head) {
        // Only the first response is recorded; later calls, and calls after a failure has marked
        // completion, are ignored.
        if (isComplete()) return;

        if (size >= 0) {//size can be -1
            getEntry().setResponseLength(Long.toString(size));
        }
        getEntry().setStatusCode(Integer.toString(code));
        // Pipes and newlines are replaced so the head fits one field; for example, "a|b\nc"
        // becomes "a b;c".
        getEntry().setResponseHead(head.replace("|", " ").replace("\n", ";"));
        markComplete();

        // Zero means unset, so a start time already taken is kept.
        if (getEntry().remainingPkgStart == 0L)
            getEntry().remainingPkgStart = System.currentTimeMillis();

    }

    public final HttpInformationEntry getEntry() {
        if (entry == null) {
            entry = new HttpInformationEntry();
        }

        return entry;
    }

    private State state = State.READY;

    enum State {READY, SENT, COMPLETE}

    public final void markComplete() {
        if (isComplete()) return;
        state = State.COMPLETE;
        getEntry().setEndTime(System.currentTimeMillis());
    }

    public final boolean isComplete() {
        // Comparing ordinals treats COMPLETE and any later state as complete.
        return state.ordinal() >= State.COMPLETE.ordinal();
    }
}
