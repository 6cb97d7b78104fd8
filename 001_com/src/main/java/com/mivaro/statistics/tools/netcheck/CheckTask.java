/*
 * Runs one network diagnosis for a host and stores the results on the given NetCheckInfo, then
 * hands that entry on for syncing. The DNS lookup comes first, because the A-record addresses it
 * collects are what traceroute probes. Ping and traceroute run only when at least one address is
 * known. CheckTaskManager builds each task, sets its id and runs it on a worker thread.
 */
package com.mivaro.statistics.tools.netcheck;

import android.content.Context;

import com.mivaro.statistics.beans.ErrorBean;
import com.mivaro.statistics.beans.HttpInformationEntry;
import com.mivaro.statistics.beans.NetCheckInfo;
import com.mivaro.statistics.tools.SNInstrumentation;
import com.mivaro.statistics.tools.SocketInstrumentation;
import com.mivaro.statistics.tools.StatLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 检测任务，承载任务信息
 */
public final class CheckTask implements Runnable
{

    /**
     * 调用的上下文
     */
    private Context context;

    /**
     * 主机
     */
    private String host;
    /**
     * 网络检测信息
     */
    private NetCheckInfo info;

    public CheckTask(Context context, NetCheckInfo info, String host)
    {
        this.context = context;
        this.host = host;
        this.info = info;
    }

    /**
     * 任务唯一标识
     */
    private String taskId;

    /**
     * The manager sets this to the same id it uses to drop repeat submissions; here it only
     * appears in the timing log.
     */
    public final void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }

    @Override
    public final void run()
    {
        try
        {
            long startTime = System.currentTimeMillis();
            List<InetAddress> adds = new ArrayList<>();
            // dns检测
            String dns = DnsResolver.getInstance().resolveAll(host, adds);
            // Besides returning the report text, resolveAll adds every A-record address it sees to
            // adds, which the branch below relies on.
            info.setDnsValue(dns);

            //ping地址，traceroute 地址，如果dnsjava解析地址为空则使用默认方式解析
            InetAddress[] addresses = new InetAddress[0];
            if (adds.size() > 0)
            {
                addresses = adds.toArray(new InetAddress[adds.size()]);//解析来的IP
            }
            else
            {
                // When the DNS lookup found no A records, the system resolver is tried; if it
                // cannot resolve the host either, addresses stays empty and both probes are
                // skipped.
                try
                {
                    addresses = InetAddress.getAllByName(host);
                }
                catch (UnknownHostException e)
                {
                    StatLogger.logError("netcheck reslove hostName, " + e.getMessage());
                }
            }
            // With no addresses, the traceroute and ping values on info are left as they were.
            if (null != addresses && addresses.length > 0)
            {
                // Traceroute检测
                String traceroute = TracerouteTester.getInstance().traceroute(context, addresses);
                info.setTracerouteValue(traceroute.trim());

                // Ping检测
                String ping = PingTester.getInstance().ping(host);
                // Ping is given the host name rather than the resolved addresses, so the ping
                // command resolves it again itself.
                info.setPingValue(ping.trim());
            }
            long endTime = System.currentTimeMillis();
            StatLogger.logDebug("net check task spend time: " + (endTime - startTime) + "ms, id: "
                            + this.taskId);
            StatLogger.logDebug("\nDnsValue ===>>" + info.getDnsValue());
            StatLogger
                            .logDebug("\nTracerouteValue===>>" + info.getTracerouteValue());
            StatLogger.logDebug("\nPingValue===>>" + info.getPingValue());

        }
        catch (Exception e)
        {
        }
        // This sits outside the try, so the entry is synced even when a check threw, carrying
        // whatever values were set before the failure.
        if (info instanceof HttpInformationEntry)
        {
            SNInstrumentation.SyncHttpList((HttpInformationEntry) info);
        }
        else if (info instanceof ErrorBean)
        {
            SocketInstrumentation.syncList((ErrorBean) info);
        }
    }
}
