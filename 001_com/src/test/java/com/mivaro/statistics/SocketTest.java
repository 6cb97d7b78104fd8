/*
 * Checks that the socket and socket-channel wrappers keep working connections and record what
 * happens on them. The test opens four sockets and one channel against a local "pong" server, then
 * connects to the closed port. The socket upload must then hold five connection records, their
 * reads and writes, their timings, and the refused connect as an error. hasErrorBean polls the
 * shared error list until the background network check has stored that error.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.statistics.beans.ErrorBean;
import com.mivaro.statistics.tools.SNInstrumentation;
import com.mivaro.statistics.tools.SocketChannelInstrumentation;
import com.mivaro.statistics.tools.SocketInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Socket and socket-channel hooks record connect, read/write, close and errors. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    /** A loopback server that answers each connection's first bytes with "pong". */
    private static ServerSocket pongServer() throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        // The caller reads the chosen port back with getLocalPort.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Serves one connection at a time. It reads up to 4 bytes, answers, and closes the client
        // through try-with-resources.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = server.accept()) {
                        client.getInputStream().read(new byte[4]);
                        client.getOutputStream().write("pong".getBytes("UTF-8"));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // A daemon thread does not keep the JVM alive if accept is still blocked when the tests
        // end.
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static boolean hasErrorBean() {
        // Locks the shared list while iterating, because SDK threads add beans to it concurrently.
        synchronized (SNInstrumentation.mSocketList) {
            for (Object bean : SNInstrumentation.mSocketList) {
                if (bean instanceof ErrorBean) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void socketsAndChannelsReachTheSocketUpload() throws Exception {
        Application app = Env.session();
        ServerSocket server = pongServer();
        int port = server.getLocalPort();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Covers all four init overloads: host name or address, each with and without a local bind
        // (port 0 means any local port).
        Socket[] sockets = {
            SocketInstrumentation.init("localhost", port),
            SocketInstrumentation.init(loopback, port),
            SocketInstrumentation.init("localhost", port, loopback, 0),
            SocketInstrumentation.init(loopback, port, loopback, 0)};
        for (Socket socket : sockets) {
            OutputStream out = socket.getOutputStream();
            out.write("ping".getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            // The read returns 4 only if the server answered "pong", so the wrapper passes data
            // through unchanged.
            assertEquals(4, in.read(new byte[4]));
            socket.close();
        }
        SocketChannel channel = SocketChannel.open();
        // The channel is in blocking mode, so connect completes here and finishConnect only
        // confirms it.
        SocketChannelInstrumentation.connect(channel, new InetSocketAddress(loopback, port));
        SocketChannelInstrumentation.finishConnect(channel);
        assertEquals(4, SocketChannelInstrumentation.write(channel, ByteBuffer.wrap("ping".getBytes("UTF-8"))));
        assertEquals(4, SocketChannelInstrumentation.read(channel, ByteBuffer.allocate(4)));
        SocketChannelInstrumentation.close(channel);
        // Once the server is closed, the next connect to the same port is refused.
        server.close();
        try {
            SocketInstrumentation.init("localhost", port);
        } catch (IOException refused) {
            // the failed connect is recorded as an error bean, which a network check examines
        }
        // Polls for at most 300 × 100 ms = 30 s, because the error bean is added from another
        // thread.
        for (int i = 0; i < 300 && !hasErrorBean(); i++) {
            Thread.sleep(100);
        }

        StubServer.Request upload = Env.nextWith("/ct/socket", "socket_data_exception", "ConnectException", () -> Env.leave(app));
        // Five records: four sockets plus one channel. The refused connect does not count as a
        // connection.
        assertEquals(5, upload.fields.get("socket_data_basic").split("#@#").length);
        // Each of the five connections writes once and reads once, which gives at least 10
        // records.
        assertTrue(upload.fields.get("socket_data_rw").split("#@#").length >= 10);
        assertTrue(upload.fields.get("socket_data_rw").contains("|READ|") && upload.fields.get("socket_data_rw").contains("|WRITE|"));
        assertEquals(5, upload.fields.get("socket_data_time").split("#@#").length);
        String errors = upload.fields.get("socket_data_exception");
        assertTrue(errors, errors.contains("|localhost:" + port + "|") && errors.contains("ConnectException")
                && errors.contains("PING localhost"));
        SocketChannel refusedChannel = SocketChannel.open();
        // A refused channel connect still throws ConnectException to the caller after the wrapper
        // records it.
        assertThrows(ConnectException.class, () -> SocketChannelInstrumentation.connect(refusedChannel, new InetSocketAddress(loopback, port)));
    }
}
