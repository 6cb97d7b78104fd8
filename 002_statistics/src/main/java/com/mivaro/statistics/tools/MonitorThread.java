/*
 * Sampling loop that runs while the owner's reportingEnabled flag stays true. Each round takes CPU
 * and memory readings, sleeps one minute, and appends a PerfRecord to the shared
 * StatisticsManager.runMetrics list. It then compares the two SNInstrumentation HTTP list sizes
 * and the owner's event counters against limits. When any limit is crossed it starts a
 * FlushThread. The flag is read again after the sleep, so turning it off mid-round drops that
 * round's record and ends the thread.
 */
package com.mivaro.statistics.tools;

import android.util.Log;

final class MonitorThread extends Thread {
    final StatisticsManager owner;

    MonitorThread(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void run() {
        while(this.owner.reportingEnabled) {
            try {
                String timestamp = String.valueOf(System.currentTimeMillis());
                float cpuStart = StatisticsManager.getCpuTime();
                float processStart = StatisticsManager.getProcessCpuTime();
                StatisticsManager.readMemoryUsage(this.owner);
                StatisticsManager.readMemoryInfo(this.owner, this.owner.context);
                // The readings taken before the sleep mark the start of the window. An interrupt
                // skips the rest of the round, and the loop begins a new one.
                Thread.sleep(60000L);
                float cpuEnd = StatisticsManager.getCpuTime();
                // Process share of the CPU used in the window: the process time rising by 3 while
                // the total rises by 12 gives 100*3/12 = 25.
                float processPercent = 100f * (StatisticsManager.getProcessCpuTime() - processStart) / (cpuEnd - cpuStart);
                // The total CPU delta is spread over the 60000 ms window, so a delta of 6000 gives
                // 10.
                float cpuPercent = 100f * (cpuEnd - cpuStart) / 60000f;
                PerfRecord record = new PerfRecord(this.owner);
                record.setTimestamp(timestamp);
                record.setProcessCpuPercent(processPercent);
                record.setMemoryUsage(this.owner.memoryUsage);
                record.setTotalMemory(this.owner.totalMemory);
                record.setCpuPercent(cpuPercent);
                if(!this.owner.reportingEnabled) {
                    return;
                }

                StatisticsManager.runMetrics.add(record);
                int httpCount = 0;
                // Each list's size is read while holding that list's own lock.
                synchronized(SNInstrumentation.mHttpInfoList) {
                    httpCount = SNInstrumentation.mHttpInfoList.size();
                }

                int rHttpCount = 0;
                synchronized(SNInstrumentation.mRHttpInfoList) {
                    rHttpCount = SNInstrumentation.mRHttpInfoList.size();
                }

                // Flush only once enough records have piled up
                if((rHttpCount + httpCount < 100) && (this.owner.perfEventCount <= 10) && (this.owner.customEventCount <= 100)) {
                    // Example with no flush: 40 HTTP entries, 10 perf events and 100 custom events
                    // stay within every limit. An 11th perf event would start a flush.
                    continue;
                }

                FlushThread flushThread = new FlushThread(this);
                flushThread.start();
            }
            catch(InterruptedException e) {
                Log.e("--InterruptedException--", "InterruptedException");
            }
        }
    }
}
