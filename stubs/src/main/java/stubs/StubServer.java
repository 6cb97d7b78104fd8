/*
 * Stand-in for the SDK's servers, which can't be reached here (see README.md). It receives every
 * upload, keeps it and prints its path and decoded form fields (or, for a zip, its entries). It
 * answers from files in its config folder: 002's sampling request from sampling.json, 001's
 * settings exchange from setting.json and the acceleration config from maa.json, and the
 * location lookups from locations.txt, keyed by the client's address. "/status/NNN/..." answers
 * status NNN. Every other path answers 200 "true". With tls(...) it also answers HTTPS, with the
 * key that the stubs build makes in target/stub-tls.p12 (runs and tests trust it).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> fields;
        /** The entry names of an uploaded zip. */
        public final List<String> zipEntries;

        Request(String method, String host, String path, Map<String, String> fields, List<String> zipEntries) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.fields = fields;
            this.zipEntries = zipEntries;
        }
    }

    /** Requests whose path starts with this are kept but answered 500, as a refusing server. */
    public volatile String refusing;

    private final HttpServer server;
    private HttpsServer tlsServer;
    private final Path configDir;
    private final PrintStream out;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public StubServer(int port, Path configDir, PrintStream out) throws IOException {
        this.configDir = configDir;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
    }

    /** Also answers HTTPS on the given port, with the key in the given PKCS12 store. */
    public StubServer tls(int port, Path keyStore) throws IOException, GeneralSecurityException {
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        tlsServer.createContext("/", this::handle);
        return this;
    }

    public StubServer start() {
        server.start();
        if (tlsServer != null) {
            tlsServer.start();
        }
        return this;
    }

    public void stop() {
        server.stop(0);
        if (tlsServer != null) {
            tlsServer.stop(0);
        }
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** The requests whose path ends with the given name, in arrival order. */
    public List<Request> requests(String pathEnd) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : requests()) {
            if (r.path.endsWith(pathEnd)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        List<String> zipEntries = new ArrayList<String>();
        if ("application/zip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    zipEntries.add(entry.getName());
                }
            }
        } else {
            fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"), path, fields, zipEntries);
        requests.add(request);
        synchronized (out) {
            out.println("[stub] " + request.method + " " + (exchange instanceof HttpsExchange ? "https://" : "") + request.host + path);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                out.println("[stub]   " + field.getKey() + " = " + field.getValue());
            }
            for (String entry : zipEntries) {
                out.println("[stub]   zip entry " + entry);
            }
        }
        String answer = "true";
        if (path.endsWith("/httpSampling.gif")) {
            answer = config("sampling.json");
        } else if (path.endsWith("/ct/setting")) {
            answer = config("setting.json");
        } else if (path.endsWith("/maa/config")) {
            answer = config("maa.json");
        } else if (path.endsWith("/iplocation") || path.endsWith("/ip.do") || path.endsWith("/iplookup.php")) {
            answer = location(path, exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        String refused = refusing;
        int status = refused != null && path.startsWith(refused) ? 500 : 200;
        if (path.startsWith("/status/")) {
            // "/status/404/..." answers that status, for requests that fail on purpose.
            status = Integer.parseInt(path.split("/")[2]);
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    private String config(String name) throws IOException {
        return new String(Files.readAllBytes(configDir.resolve(name)), StandardCharsets.UTF_8).trim();
    }

    /**
     * locations.txt: "address country province city" a line. Each location service gets the
     * answer in its own form; an unknown address gets a failed status.
     */
    private String location(String path, String address) throws IOException {
        for (String line : config("locations.txt").split("\n")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length == 4 && cols[0].equals(address)) {
                if (path.endsWith("/ip.do")) {
                    return "{\"status\":1,\"provinceName\":\"" + cols[2] + "\",\"cityName\":\"" + cols[3] + "\"}";
                }
                return "{\"ret\":1,\"country\":\"" + cols[1] + "\",\"province\":\"" + cols[2] + "\",\"city\":\"" + cols[3] + "\"}";
            }
        }
        return path.endsWith("/ip.do") ? "{\"status\":0}" : "{\"ret\":0}";
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /**
     * Arguments: [port [config folder [TLS key store]]]; defaults 80 and stubs/config. With a key
     * store it also answers HTTPS on port 443. Runs until killed.
     */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/config");
        StubServer stub = new StubServer(port, dir, System.out);
        if (args.length > 2) {
            stub.tls(443, Paths.get(args[2]));
        }
        stub.start();
        System.out.println("[stub] listening on 127.0.0.1:" + port + (args.length > 2 ? " and 443 (TLS)" : ""));
    }
}
