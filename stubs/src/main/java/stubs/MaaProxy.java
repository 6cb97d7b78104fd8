/*
 * The local proxy that the acceleration stand-in (stubs/native/maa_stub.c) starts in place of the
 * native one: an HTTP proxy on loopback that forwards each request to its real target and
 * prints what it routed.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class MaaProxy {
    private static ServerSocket server;

    private MaaProxy() {
    }

    /** Starts the proxy once; returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(MaaProxy::serve, "maa-proxy");
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    private static void serve() {
        while (true) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> forward(client), "maa-proxy-worker");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static long contentLength(String headers) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                return Long.parseLong(line.substring(15).trim());
            }
        }
        return 0;
    }

    /** Reads the request head, sends it on in origin form to the target, and relays the answer. */
    private static void forward(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                    break;
                }
            }
            String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            String[] requestLine = text.substring(0, text.indexOf("\r\n")).split(" ");
            URL target = new URL(requestLine[1]);
            String path = target.getFile().isEmpty() ? "/" : target.getFile();
            String rest = text.substring(text.indexOf("\r\n"));
            System.out.println("[maa-proxy] " + requestLine[0] + " " + target);
            try (Socket upstream = new Socket(target.getHost(), target.getPort() == -1 ? 80 : target.getPort())) {
                OutputStream up = upstream.getOutputStream();
                up.write((requestLine[0] + " " + path + " " + requestLine[2] + rest).getBytes(StandardCharsets.ISO_8859_1));
                for (long left = contentLength(rest); left > 0 && (b = in.read()) != -1; left--) {
                    up.write(b);
                }
                up.flush();
                upstream.shutdownOutput();
                InputStream answer = upstream.getInputStream();
                OutputStream out = c.getOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = answer.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[maa-proxy] failed: " + e);
        }
    }
}
