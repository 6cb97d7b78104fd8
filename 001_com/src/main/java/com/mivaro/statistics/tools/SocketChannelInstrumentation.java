/*
 * Tracks each SocketChannel connected while StatisticsUtils.needSocketData() is true and reports
 * its connect, reads, writes, close and errors as beans passed to SocketInstrumentation.syncList.
 * connect creates a ChannelSession with a fresh session id and the remote address text and stores
 * it in channelSessions. Every other method records only when the channel has an entry there, so
 * other channels pass straight through. For non-blocking channels the connect record is sent from
 * finishConnect instead of connect, and close removes the entry.
 */
package com.mivaro.statistics.tools;

import com.mivaro.statistics.agent.annotation.ReplaceCallSite;
import com.mivaro.statistics.beans.BaseBean;
import com.mivaro.statistics.beans.BasicData;
import com.mivaro.statistics.beans.CloseBean;
import com.mivaro.statistics.beans.ErrorBean;
import com.mivaro.statistics.beans.IoBean;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class SocketChannelInstrumentation {

    /**
     * Per-channel state kept between calls: the session id shared by all beans of one connection,
     * the remote address text, the creation time used as the close bean's start time, and a
     * connect start time that stays 0 unless a non-blocking connect is pending.
     */
    static final class ChannelSession {
        public String sessionId;
        public String traceInfo;
        public long startTime;
        public long connectTime;

        ChannelSession(String sid, String trace){
            sessionId = sid;
            traceInfo = trace;
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Weak keys let an entry disappear once its channel is no longer referenced; the synchronized
     * wrapper covers single map calls, but a containsKey followed by a get is still two separate
     * calls.
     */
    private static final Map<SocketChannel, ChannelSession> channelSessions = Collections.synchronizedMap(new WeakHashMap<SocketChannel, ChannelSession>());


    @ReplaceCallSite
    public static boolean finishConnect(SocketChannel impl) throws IOException {

        // Blocking channels are skipped here because connect already sent their connect record.
        if (impl.isBlocking()) {
            return impl.finishConnect();
        }
        if (!channelSessions.containsKey(impl)) {
            StatLogger.logInfo("SocketChannel\u4fe1\u606f\u5df2\u4e0d\u5b58\u5728\uff0c\u65e0\u9700\u91c7\u96c6finishConnect");
            return impl.finishConnect();
        }


        // While the connection is still pending this returns false; then nothing is sent and
        // connectTime is kept, so a later call that returns true still reports it.
        boolean result = impl.finishConnect();

        if (result) {
            ChannelSession session = channelSessions.get(impl);
            if (session != null && session.connectTime > 0) {
                StatLogger.logInfo("SocketChannel\u4e3a\u975e\u963b\u585e\u6a21\u5f0f\uff0c\u5efa\u94fe\u975e\u963b\u585e\uff0c\u8bb0\u5f55\u5efa\u94fe\u7ed3\u675f\u65f6\u95f4");

                BasicData dataBean = new BasicData();
                dataBean.setSessionId(session.sessionId);
                dataBean.setTraceInfo(session.traceInfo);
                dataBean.setConnectTime(session.connectTime);
                dataBean.end();

                // Resetting to 0 before sending makes the record go out only once: a further
                // finishConnect that returns true finds 0 and sends nothing.
                session.connectTime = 0;

                sendDataBean(dataBean);

            }
        }

        return result;
    }

    @ReplaceCallSite
    public static boolean connect(SocketChannel impl, SocketAddress remote) throws IOException {
        // needSocketData is checked only here; a channel connected while it is off gets no entry,
        // so later calls on that channel are not recorded even if the flag turns on.
        if (!StatisticsUtils.needSocketData()) {
            return impl.connect(remote);
        }

        // Dropping any earlier entry gives a reconnect of the same channel a new session id.
        if (channelSessions.containsKey(impl)) {
            channelSessions.remove(impl);
        }

        BasicData dataBean = new BasicData();
        if (remote != null) {
            dataBean.setTraceInfo(remote.toString());
        }

        ChannelSession channelSession = null;
        String sessionId = null;

        // Locking on the channel pairs with the removals in close, which lock the same object.
        synchronized (impl) {
            sessionId = StatisticsUtils.buildDeviceKey();
            channelSession = new ChannelSession(sessionId, dataBean.getTraceInfo());

            // A non-blocking connect can return before the connection is established, so only the
            // start time is kept here and finishConnect sends the record.
            if (!impl.isBlocking()) {
                StatLogger.logInfo("SocketChannel\u4e3a\u975e\u963b\u585e\u6a21\u5f0f\uff0c\u5efa\u94fe\u975e\u963b\u585e\uff0c\u8bb0\u5f55\u5efa\u94fe\u5f00\u59cb\u65f6\u95f4");
                channelSession.connectTime = System.currentTimeMillis();
            }

            channelSessions.put(impl, channelSession);
        }

        dataBean.setSessionId(sessionId);
        dataBean.start();

        boolean result = false;

        try {
            result = impl.connect(remote);
        } catch (Exception e) {

            // Any exception, including unchecked ones, is reported and then rethrown as it is.
            reportError(e, channelSession, "connect");

            throw e;
        }

        // Only blocking channels end and send this bean; for a non-blocking channel it is dropped
        // after start.
        if (impl.isBlocking()) {
            dataBean.end();

            sendDataBean(dataBean);
        }

        return result;
    }


    @ReplaceCallSite(scope = "java.nio.channels.SocketChannel")
    public static void close(SocketChannel impl) throws IOException {
        if (!channelSessions.containsKey(impl)) {
            impl.close();

            StatLogger.logInfo("SocketChannel\u4fe1\u606f\u5df2\u4e0d\u5b58\u5728\uff0c\u65e0\u9700\u91c7\u96c6\u6b64close\u65b9\u6cd5");
            return;
        }

        ChannelSession channelSession = channelSessions.get(impl);

        CloseBean dataBean = new CloseBean();
        // The session's creation time from connect becomes the close bean's start time, so the
        // span runs from connect to the end of close.
        dataBean.setStartTime(channelSession.startTime);
        dataBean.setSessionId(channelSession.sessionId);

        try {
            impl.close();
        } catch (Exception e) {

            // On failure the error is reported and the entry is removed anyway, so a later close
            // on the same channel passes straight through; no CloseBean is sent.
            reportError(e, channelSession, "close");

            synchronized (impl) {
                channelSessions.remove(impl);
            }

            throw e;
        }

        dataBean.end();
        sendDataBean(dataBean);

        synchronized (impl) {
            channelSessions.remove(impl);
        }
    }


    @ReplaceCallSite
    public static int read(SocketChannel impl, final ByteBuffer dst) throws IOException {
        if (!channelSessions.containsKey(impl)) {
            StatLogger.logInfo("SocketChannel\u4fe1\u606f\u5df2\u4e0d\u5b58\u5728\uff0c\u65e0\u9700\u91c7\u96c6\u6b64read(|)\u65b9\u6cd5");

            return impl.read(dst);
        }

        ChannelSession channelSession = channelSessions.get(impl);

        IoBean dataBean = new IoBean();
        dataBean.setSessionId(channelSession.sessionId);
        dataBean.setOperation(IoBean.IoOperation.READ);
        dataBean.start();

        int bytesCount = 0;
        try {
            bytesCount = impl.read(dst);
            // A read returns -1 at end of stream, and that value is stored as the byte count as it
            // is.
            dataBean.setBytes(bytesCount);

        } catch (Exception e) {
            reportError(e, channelSession, "read");
            throw e;
        }

        dataBean.end();

        sendDataBean(dataBean);

        return bytesCount;
    }

    @ReplaceCallSite
    public static long read(SocketChannel impl, final ByteBuffer[] dsts, final int offset, final int length) throws IOException {
        if (!channelSessions.containsKey(impl)) {
            StatLogger.logInfo("SocketChannel\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u65e0\u9700\u91c7\u96c6\u6b64read(|,|,|)\u65b9\u6cd5");

            return impl.read(dsts, offset, length);
        }

        ChannelSession channelSession = channelSessions.get(impl);

        IoBean dataBean = new IoBean();
        dataBean.setSessionId(channelSession.sessionId);
        dataBean.setOperation(IoBean.IoOperation.READ);
        dataBean.start();

        long bytesCount = 0;
        try {
            bytesCount = impl.read(dsts, offset, length);
            // The scattering read records the total across the buffers from offset to offset +
            // length - 1.
            dataBean.setBytes(bytesCount);

        } catch (Exception e) {
            reportError(e, channelSession, "read");
            throw e;
        }

        dataBean.end();

        sendDataBean(dataBean);

        return bytesCount;
    }


    @ReplaceCallSite
    public static int write(SocketChannel impl, final ByteBuffer src) throws IOException {
        if (!channelSessions.containsKey(impl)) {
            StatLogger.logInfo("SocketChannel\u4fe1\u606f\u5df2\u4e0d\u5b58\u5728\uff0c\u65e0\u9700\u91c7\u96c6\u6b64write(|)\u65b9\u6cd5");
            return impl.write(src);
        }

        ChannelSession channelSession = channelSessions.get(impl);

        IoBean dataBean = new IoBean();
        dataBean.setSessionId(channelSession.sessionId);
        dataBean.setOperation(IoBean.IoOperation.WRITE);
        dataBean.start();

        int bytesCount = 0;
        try {
            bytesCount = impl.write(src);
            // A non-blocking write can return 0 when nothing could be sent; a bean with 0 bytes is
            // still sent.
            dataBean.setBytes(bytesCount);

        } catch (Exception e) {
            reportError(e, channelSession, "write");
            throw e;
        }

        dataBean.end();

        sendDataBean(dataBean);

        return bytesCount;
    }

    @ReplaceCallSite
    public static long write(SocketChannel impl, final ByteBuffer[] srcs, final int offset, final int length) throws IOException {
        if (!channelSessions.containsKey(impl)) {
            StatLogger.logInfo("SocketChannel\u4fe1\u606f\u5df2\u5148\u4e22\u5931\uff0c\u65e0\u9700\u91c7\u96c6\u6b64write(|,|,|)\u65b9\u6cd5");

            return impl.write(srcs, offset, length);
        }

        ChannelSession channelSession = channelSessions.get(impl);

        IoBean dataBean = new IoBean();
        dataBean.setSessionId(channelSession.sessionId);
        dataBean.setOperation(IoBean.IoOperation.WRITE);
        dataBean.start();

        long bytesCount = 0;
        try {
            bytesCount = impl.write(srcs, offset, length);
            dataBean.setBytes(bytesCount);

        } catch (Exception e) {
            reportError(e, channelSession, "write");
            throw e;
        }

        dataBean.end();

        sendDataBean(dataBean);

        return bytesCount;
    }


    /**
     * Builds an ErrorBean carrying the session id and trace of the failed channel; the message is
     * e.toString() followed by the event in brackets, ending in "[read]" for a failed read.
     */
    private static void reportError(Exception e, ChannelSession sessionBean, String event) {
        ErrorBean dataBean = new ErrorBean();
        dataBean.setTimestamp(StatisticsUtils.currentTimestamp());
        dataBean.setSessionId(sessionBean.sessionId);
        dataBean.setTraceInfo(sessionBean.traceInfo);

        dataBean.setExceptionCode(StatisticsUtils.getExceptionCode(e));
        dataBean.setExceptionName(e.getClass().getSimpleName());
        dataBean.setMessage(e.toString()+"["+event+"]");

        // Errors that StatisticsUtils.needNetCheck hands to a net-check task are synced by that task.
        if (!StatisticsUtils.needNetCheck(dataBean)) {
            sendDataBean(dataBean);
        }
    }

    /**
     * Every bean from this class goes through here, so socket-channel records land in the same
     * list SocketInstrumentation.syncList fills.
     */
    private static void sendDataBean(BaseBean bean) {
        StatLogger.logDebug("SocketChannel..DataBean...syncList: " + bean);
        SocketInstrumentation.syncList(bean);
    }

}
