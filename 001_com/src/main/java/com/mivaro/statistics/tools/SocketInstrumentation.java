/*
 * Wraps a real `Socket`, forwards every overridden call to it, and offers static `init` factories
 * that build the wrapper in place of the matching `Socket` constructor. Whether a socket is traced
 * is decided once, at construction, from `needSocketData`; untraced sockets are a pure
 * pass-through. A traced socket gets one session id shared by a `BasicData`, a `CloseBean` and the
 * streams it hands out. The `BasicData` carries connect timing and the remote address into the
 * traced streams, and the `CloseBean` spans construction to close. Successful connects, closes and
 * failures are queued as beans in the shared `SNInstrumentation.mSocketList` through `syncList`,
 * which signals the service handler with message 9 when the list passes 100 entries.
 */
package com.mivaro.statistics.tools;

import com.mivaro.statistics.agent.annotation.TraceConstructor;
import com.mivaro.statistics.beans.BaseBean;
import com.mivaro.statistics.beans.BasicData;
import com.mivaro.statistics.beans.CloseBean;
import com.mivaro.statistics.beans.ErrorBean;
import com.mivaro.statistics.tools.stream.TracedInputStream;
import com.mivaro.statistics.tools.stream.TracedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class SocketInstrumentation extends Socket {

  /**
   * Delegate that receives every call; each constructor either sets it or throws, so it is never
   * null on a constructed object.
   */
  protected Socket socket;

  /**
   * Fixed at construction; `sessionId`, `basicData` and `traceData` are non-null only when this is
   * true, which is why every traced method checks it first.
   */
  private boolean instrumented = false;
  /**
   * One key per socket from `buildDeviceKey`, copied into both beans and the traced streams so
   * their records share it.
   */
  private String sessionId;
  /**
   * Holds connect timing and the remote address, and is handed to both traced streams.
   */
  private BasicData basicData;
  /**
   * Close record: its start time is set in the traced constructors and it is ended and queued in
   * `close`.
   */
  private CloseBean traceData;

  /* static constructor interceptor for the client-side */
  @TraceConstructor
  public static Socket init(String dstName, int dstPort)
      throws IOException {
    // Each `init` overload only calls the matching constructor, which makes the pass-through or
    // traced choice.
    return new SocketInstrumentation(dstName, dstPort);
  }

  public SocketInstrumentation(String dstName, int dstPort) throws IOException {
    // Standard `Socket` semantics: a null local address and port 0 let the system pick any local
    // address and a free port.
    this(dstName, dstPort, null, 0);
  }

  /* static constructor interceptor for the client-side */
  @TraceConstructor
  public static Socket init(InetAddress dstAddress, int dstPort) throws IOException {
    return new SocketInstrumentation(dstAddress, dstPort);
  }

  public SocketInstrumentation(InetAddress dstAddress, int dstPort) throws IOException {
    this(dstAddress, dstPort, null, 0);
  }

  /* static constructor interceptor for the client-side */
  @TraceConstructor
  public static Socket init(String dstName, int dstPort, InetAddress localAddress,
      int localPort) throws IOException {
    return new SocketInstrumentation(dstName, dstPort, localAddress, localPort);
  }

  public SocketInstrumentation(String dstName, int dstPort, InetAddress localAddress,
      int localPort) throws IOException {
    // Checked once here; a later change in `needSocketData` does not affect this socket.
    if (!StatisticsUtils.needSocketData()) {
      socket = new Socket(dstName, dstPort, localAddress, localPort);
      return;
    }

    instrumented = true;
    sessionId = StatisticsUtils.buildDeviceKey();
    basicData = new BasicData();
    traceData = new CloseBean();
    basicData.setSessionId(sessionId);
    traceData.setSessionId(sessionId);

    // The start time is taken before connecting, so the close record spans the connect as well.
    traceData.setStartTime(System.currentTimeMillis());
    // The Socket constructor connects immediately, so the connect timer has to start before it.
    // The address is known before the connect, so a failed connect's error bean carries it.
    basicData.setTraceInfo(dstName + ":" + dstPort);
    basicData.start();
    try {
      socket = new Socket(dstName, dstPort, localAddress, localPort);
    } catch (Exception e) {
      // The failure is queued as an error bean and then rethrown as it is.
      collectException(e, basicData);
      // Java's precise rethrow lets `e`, caught as `Exception`, leave under the declared
      // `IOException`; the constructor aborts, so `basicData` is never queued for a failed
      // connect.
      throw e;
    }
    // Only a successful connect is timed to completion and queued.
    basicData.end();
    syncList(basicData);
  }

  /* static constructor interceptor for the client-side */
  @TraceConstructor
  public static Socket init(InetAddress dstAddress, int dstPort,
      InetAddress localAddress, int localPort) throws IOException {
    return new SocketInstrumentation(dstAddress, dstPort, localAddress, localPort);
  }

  public SocketInstrumentation(InetAddress dstAddress, int dstPort,
      InetAddress localAddress, int localPort) throws IOException {
    if (!StatisticsUtils.needSocketData()) {
      socket = new Socket(dstAddress, dstPort, localAddress, localPort);
      return;
    }

    instrumented = true;
    sessionId = StatisticsUtils.buildDeviceKey();
    basicData = new BasicData();
    traceData = new CloseBean();
    basicData.setSessionId(sessionId);
    traceData.setSessionId(sessionId);
    traceData.setStartTime(System.currentTimeMillis());
    // The Socket constructor connects immediately, so the connect timer has to start before it.
    // The address is known before the connect, so a failed connect's error bean carries it.
    basicData.setTraceInfo(dstAddress + ":" + dstPort);
    basicData.start();
    try {
      socket = new Socket(dstAddress, dstPort, localAddress, localPort);
    } catch (Exception e) {
      // The failure is queued as an error bean and then rethrown as it is.
      collectException(e, basicData);
      throw e;
    }
    basicData.end();
    syncList(basicData);
  }

  /* wraps an already created socket */
  public SocketInstrumentation(Socket socket) {
    if (socket == null) {
      // Null is rejected before the `needSocketData` check, so both modes hold a delegate.
      throw new IllegalArgumentException("socket is not set null");
    }

    if (!StatisticsUtils.needSocketData()) {
      this.socket = socket;
      return;
    }

    this.instrumented = true;
    this.socket = socket;
    sessionId = StatisticsUtils.buildDeviceKey();
    basicData = new BasicData();
    traceData = new CloseBean();
    basicData.setSessionId(sessionId);
    traceData.setSessionId(sessionId);
    // No connect happens here, so `basicData` is neither timed nor queued and has no trace info
    // until `connect` is called through this wrapper.
    traceData.setStartTime(System.currentTimeMillis());
  }

  @Override
  public synchronized void close() throws IOException {
    if (!instrumented) {
      socket.close();
      return;
    }

    // The end is stamped before the delegate closes, so close time is excluded; if `close` throws,
    // the exception propagates and `traceData` is not queued.
    traceData.end();
    try {
      socket.close();
    } catch (Exception e) {
      throw e;
    }
    syncList(traceData);
  }

  @Override
  public InputStream getInputStream() throws IOException {
    if (!instrumented) {
      return socket.getInputStream();
    }
    // Each call returns a new wrapper, and every such stream shares this socket's `basicData` and
    // `sessionId`.
    return new TracedInputStream(socket.getInputStream(), basicData, sessionId);
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    if (!instrumented) {
      return socket.getOutputStream();
    }
    return new TracedOutputStream(socket.getOutputStream(), basicData, sessionId);
  }

  @Override
  public void connect(SocketAddress remoteAddr) throws IOException {
    if (!instrumented) {
      socket.connect(remoteAddr);
      return;
    }
    // Trace info is set only after success, so a failed connect's error bean carries whatever
    // trace info `basicData` held before, which the wrapping constructor never sets.
    basicData.start();
    try {
      socket.connect(remoteAddr);
      basicData.end();
      if (remoteAddr != null) {
        basicData.setTraceInfo(remoteAddr.toString());
      }
    } catch (Exception e) {
      collectException(e, basicData);
      throw e;
    }
    // Each successful connect adds the same `basicData` object to the list again.
    syncList(basicData);
  }

  @Override
  public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
    if (!instrumented) {
      socket.connect(remoteAddr, timeout);
      return;
    }
    // Same flow as the one-argument `connect`; the timeout goes to the delegate unchanged.
    basicData.start();
    try {
      socket.connect(remoteAddr, timeout);
      basicData.end();
      if (remoteAddr != null) {
        basicData.setTraceInfo(remoteAddr.toString());
      }
    } catch (Exception e) {
      collectException(e, basicData);
      throw e;
    }
    syncList(basicData);
  }

  @Override
  public void sendUrgentData(int value) throws IOException {
    // This and the following overrides only forward to the delegate and record nothing, in either
    // mode.
    socket.sendUrgentData(value);
  }

  @Override
  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  @Override
  public boolean getKeepAlive() throws SocketException {
    return socket.getKeepAlive();
  }

  @Override
  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  @Override
  public int getLocalPort() {
    return socket.getLocalPort();
  }

  @Override
  public int getPort() {
    return socket.getPort();
  }

  @Override
  public int getSoLinger() throws SocketException {
    return socket.getSoLinger();
  }

  @Override
  public synchronized int getReceiveBufferSize() throws SocketException {
    return socket.getReceiveBufferSize();
  }

  @Override
  public synchronized int getSendBufferSize() throws SocketException {
    return socket.getSendBufferSize();
  }

  @Override
  public synchronized int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }

  @Override
  public boolean getTcpNoDelay() throws SocketException {
    return socket.getTcpNoDelay();
  }

  @Override
  public void setKeepAlive(boolean keepAlive) throws SocketException {
    socket.setKeepAlive(keepAlive);
  }

  @Override
  public synchronized void setSendBufferSize(int size) throws SocketException {
    socket.setSendBufferSize(size);
  }

  @Override
  public synchronized void setReceiveBufferSize(int size) throws SocketException {
    socket.setReceiveBufferSize(size);
  }

  @Override
  public void setSoLinger(boolean on, int timeout) throws SocketException {
    socket.setSoLinger(on, timeout);
  }

  @Override
  public synchronized void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  @Override
  public void setTcpNoDelay(boolean on) throws SocketException {
    socket.setTcpNoDelay(on);
  }

  @Override
  public void shutdownInput() throws IOException {
    socket.shutdownInput();
  }

  @Override
  public void shutdownOutput() throws IOException {
    socket.shutdownOutput();
  }

  @Override
  public SocketAddress getLocalSocketAddress() {
    return socket.getLocalSocketAddress();
  }

  @Override
  public SocketAddress getRemoteSocketAddress() {
    return socket.getRemoteSocketAddress();
  }

  @Override
  public boolean isBound() {
    return socket.isBound();
  }

  @Override
  public boolean isConnected() {
    return socket.isConnected();
  }

  @Override
  public boolean isClosed() {
    return socket.isClosed();
  }

  @Override
  public void bind(SocketAddress localAddr) throws IOException {
    socket.bind(localAddr);
  }

  @Override
  public boolean isInputShutdown() {
    return socket.isInputShutdown();
  }

  @Override
  public boolean isOutputShutdown() {
    return socket.isOutputShutdown();
  }

  @Override
  public void setReuseAddress(boolean reuse) throws SocketException {
    socket.setReuseAddress(reuse);
  }

  @Override
  public boolean getReuseAddress() throws SocketException {
    return socket.getReuseAddress();
  }

  @Override
  public void setOOBInline(boolean oobinline) throws SocketException {
    socket.setOOBInline(oobinline);
  }

  @Override
  public boolean getOOBInline() throws SocketException {
    return socket.getOOBInline();
  }

  @Override
  public void setTrafficClass(int value) throws SocketException {
    socket.setTrafficClass(value);
  }

  @Override
  public int getTrafficClass() throws SocketException {
    return socket.getTrafficClass();
  }

  @Override
  public SocketChannel getChannel() {
    return socket.getChannel();
  }

  @Override
  public void setPerformancePreferences(int connectionTime, int latency,
      int bandwidth) {
    socket.setPerformancePreferences(connectionTime, latency, bandwidth);
  }

  @Override
  public String toString() {
    // Describes the delegate, so logs show the real connection rather than the wrapper.
    return socket.toString();
  }

  public static void collectException(Exception e, BasicData baseDataBean) {
    // The error bean takes the session id and trace info from the given `BasicData`, so it can be
    // matched with that socket's other records.
    ErrorBean errorBean = new ErrorBean();
    errorBean.setSessionId(baseDataBean.getSessionId());
    errorBean.setTraceInfo(baseDataBean.getTraceInfo());
    errorBean.setTimestamp(StatisticsUtils.currentTimestamp());
    // Numeric code from `getExceptionCode`; the name is the simple class name and the message is
    // the full `toString`.
    errorBean.setExceptionCode(StatisticsUtils.getExceptionCode(e));
    errorBean.setExceptionName(e.getClass().getSimpleName());
    errorBean.setMessage(e.toString());
    // When needNetCheck reports true, a net-check task syncs the bean later, so it is not queued here.
    if (StatisticsUtils.needNetCheck(errorBean)) {
      return;
    }
    syncList(errorBean);
  }

  /**
   * Appends a bean to the shared list under its lock; a null bean is ignored. When the size before
   * adding is 100, the add makes 101 and message 9 is sent. If the list still holds more than 100
   * on the next add, it is cleared first and the count restarts at 1.
   */
  public static void syncList(BaseBean object) {
    if (object == null) {
      return;
    }
    int count;
    // Size check, clear and add run under one lock on the list itself, so concurrent adds see a
    // consistent size.
    synchronized (SNInstrumentation.mSocketList) {
      count = SNInstrumentation.mSocketList.size();
      if (count > 100) {
        SNInstrumentation.mSocketList.clear();
        count = 0;
      }
      SNInstrumentation.mSocketList.add(object);
      count++;
    }
    // Logging and the handler message happen after the lock is released, so the list is not held
    // while the service is signalled.
    StatLogger.logDebug("Socket..DataBean...syncList: " + object);
    if (count > 100) {
      StatisticsService.getInstance().getHandler().sendEmptyMessage(9);
    }
  }
}
