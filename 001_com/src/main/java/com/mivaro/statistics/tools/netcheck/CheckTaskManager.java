/*
 * Queues network checks for failed requests and runs them one after another on a single worker
 * thread. addTask takes the host from the request URL and builds an id from host, exception code
 * and connection type. It drops a request if an equal id was queued within the last half hour, or
 * if 100 tasks are already waiting. It then starts a worker if none is alive. When the queue runs
 * dry, the worker clears itself and posts a delayed message to the statistics service handler.
 */
package com.mivaro.statistics.tools.netcheck;

import android.content.Context;
import android.text.TextUtils;

import com.mivaro.statistics.beans.NetCheckInfo;
import com.mivaro.statistics.tools.StatLogger;
import com.mivaro.statistics.tools.StatisticsService;
import com.mivaro.statistics.upload.ReportUploader;

import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class CheckTaskManager
{
    /**
     * addTask keeps this queue below 100 waiting tasks; the worker drains it in the order tasks
     * were added.
     */
    private final LinkedBlockingQueue<CheckTask> taskQueue;
    private TaskThread taskThread;
    /**
     * Maps a task id to the time it was last queued, in milliseconds, stored as a decimal string.
     */
    private final HashMap<String, String> lastSubmitTimes;
    /**
     * CheckTaskManager实例
     */
    private static CheckTaskManager instance;
    /**
     * 调用活动的上下文
     */
    private Context context;

    public CheckTaskManager()
    {
        this.taskQueue = new LinkedBlockingQueue<>();
        this.lastSubmitTimes = new HashMap<>();
    }

    /**
     * 单例方法
     *
     * @return CheckTaskManager
     */
    public static CheckTaskManager getInstance()
    {
        if (null == instance)
        {
            instance = new CheckTaskManager();
        }
        return instance;
    }

    /**
     * 设置上下文
     *
     * @param context 上下文
     */
    public final void setContext(final Context context)
    {
        // This must be called before addTask, which returns false while the context is null.
        this.context = context;
    }

    /**
     * 添加到任务
     *
     * @param info 网络检测信息
     */
    public final synchronized boolean addTask(NetCheckInfo info)
    {
        if (null == context || null == info || this.taskQueue.size() >= 100)
        {
            return false;
        }
        String host;
        try
        {
            // A malformed or missing URL throws and the task is rejected; a URL without a host is
            // rejected below.
            host = new URL(info.getRequestHostUrl()).getHost();
        }
        catch (Exception e)
        {
            StatLogger.logDebug("task manager URL Exception..." + e.getMessage());
            return false;
        }
        if (TextUtils.isEmpty(host))
        {
            StatLogger.logDebug("task manager host isEmpty...");
            return false;
        }

        // Because the connection type is part of the id, the same host failing with the same code
        // is checked again after the device switches networks.
        String id = ReportUploader.md5(host + info.getExceptionCode() + StatisticsService.getInstance().connectType);

        synchronized (this.lastSubmitTimes)
        {
            String lastSubmitTime = this.lastSubmitTimes.get(id);//上次提交时间
            if (!TextUtils.isEmpty(lastSubmitTime))
            {
                long lastTime = Long.valueOf(lastSubmitTime);
                long currentTime = System.currentTimeMillis();//当前时间
                long distanceTime = currentTime - lastTime;//时间间隔
                // 1800000 ms is 30 minutes; with a last submit at 10:00:00, a request at 10:20:00
                // gives 1200000 and is dropped, while one at 10:30:01 gives 1801000 and is queued.
                if (distanceTime < 1800000)
                {//半小时内不重复提交
                    StatLogger.logDebug("task taskQueue repeat: " + host + " , net: " + StatisticsService.getInstance().connectType);
                    return false;
                }
            }
        }

        CheckTask task = new CheckTask(context, info, host);
        task.setTaskId(id);
        synchronized (this.taskQueue)
        {
            this.taskQueue.add(task);
            // The timestamp is written only once the task is really queued, so rejected calls
            // never push the half-hour window forward.
            this.lastSubmitTimes.put(id, String.valueOf(System.currentTimeMillis()));
            StatLogger.logDebug("task addTask size: " + this.taskQueue.size());
        }

        // This check runs under the manager lock that the worker takes for its last poll, so a
        // worker either picks up this task or has already cleared the field and a new one is
        // started.
        if (null == taskThread || !taskThread.isAlive())
        {
            StatLogger.logDebug("task manager new thread...");
            taskThread = new TaskThread();
            taskThread.start();
        }
        return true;
    }

    /**
     * 处理任务的线程
     */
    final class TaskThread extends Thread
    {
        @Override
        public final void run()
        {
            try
            {
                CheckTask task;
                synchronized (taskQueue)
                {
                    task = taskQueue.poll();
                }
                while (null != task)
                {
                    StatLogger.logDebug("task Thread run size: " + taskQueue.size());
                    task.run();

                    // Polled under the manager's lock, which addTask holds while it checks for a
                    // live worker, so a task added as this worker runs out is never left behind.
                    synchronized (CheckTaskManager.this)
                    {
                        task = taskQueue.poll();
                        if (null == task)
                        {
                            // Clearing the field inside the lock makes the next addTask start a
                            // fresh worker; the loop then ends because task is null.
                            taskThread = null;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                StatLogger.logError("NetCheckService TaskThread run failure, " + e.getMessage());
            }
            synchronized (CheckTaskManager.this)
            {
                // This also covers the exception path, but clears the field only if it still
                // points at this thread and not at a newer worker.
                if (taskThread == this)
                {
                    taskThread = null;
                }
            }
            StatLogger.logDebug("task Thread complete...");
            // Message 1 is posted 180000 ms (three minutes) later, and only if none is already
            // pending, so several workers finishing close together leave a single message queued.
            if (!StatisticsService.getInstance().getHandler().hasMessages(1)) {
                StatisticsService.getInstance().getHandler().sendEmptyMessageDelayed(1, 3 * 60 * 1000);
                StatLogger.logDebug("send message to handler...");
            }
        }
    }
}
