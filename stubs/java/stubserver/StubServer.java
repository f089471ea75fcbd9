/*
 * Stand-in for the servers the app talks to and that can't be had here: the data API that takes
 * the SDK's signed, gzipped JSON reports (under /android/v3/), the crash-report endpoint (/crash)
 * and the speed-test servers (/speedtest/..., see SpeedTestHandlers). A JDK HTTP server on
 * loopback; the SDK preferences data_api_url, crash_reporter_url and speed_test_server_url point
 * the app at it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {

    /**
     * The key the SDK signs with when it was started without one (CoreManager.DEFAULT_SIGNING_KEY).
     */
    public static final String DEFAULT_SIGNING_KEY = "raltatia-datacollection";

    /**
     * One report taken by the data API: its path, client id and unzipped JSON body.
     */
    public static final class Report {
        public final String path;
        public final String clientId;
        public final String body;

        Report(String path, String clientId, String body) {
            this.path = path;
            this.clientId = clientId;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String signingKey;
    private final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());
    private final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(int port, String signingKey) throws IOException {
        this.signingKey = signingKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/android/v3/", new DataApiHandler());
        server.createContext("/crash", new CrashHandler());
        SpeedTestHandlers.register(server);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_SIGNING_KEY);
    }

    /**
     * Starts a server on the port (0 for any free one) that accepts reports signed with the key.
     */
    public static StubServer start(int port, String signingKey) throws IOException {
        StubServer stub = new StubServer(port, signingKey);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The reports taken so far, oldest first.
     */
    public List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /**
     * The crash reports taken so far, as sent, oldest first.
     */
    public List<String> crashReports() {
        synchronized (crashReports) {
            return new ArrayList<>(crashReports);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    /**
     * The signature the SDK makes (Encoder.sign): HMAC-SHA256 of the Base64 body under the key, in
     * Base64.
     */
    String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey.getBytes(), "HmacSHA256"));
            byte[] digest = mac.doFinal(Base64.getEncoder().encodeToString(body).getBytes());
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * POST under /android/v3/: 401 without a signature, 403 with a wrong one, 400 for a body that
     * is not gzip, else 200 and the unzipped body kept.
     */
    final class DataApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String signature = exchange.getRequestHeaders().getFirst("X-SIGNATURE");
            if (signature == null) {
                answer(exchange, 401, "missing signature");
                return;
            }
            if (!signature.equals(sign(body))) {
                answer(exchange, 403, "bad signature");
                return;
            }
            String json;
            try {
                json = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                        ? new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8)
                        : new String(body, StandardCharsets.UTF_8);
            } catch (IOException e) {
                answer(exchange, 400, "bad gzip");
                return;
            }
            reports.add(new Report(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("X-CLIENT-ID"), json));
            answer(exchange, 200, "");
        }
    }

    /**
     * POST /crash: the body kept, 200.
     */
    final class CrashHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
                return;
            }
            crashReports.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            answer(exchange, 200, "");
        }
    }

    /**
     * Runs the server: {@code StubServer PORT [SIGNING_KEY]}. Each report is printed as it comes.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final StubServer stub = start(port, args.length > 1 ? args[1] : DEFAULT_SIGNING_KEY);
        System.out.println("Stub server at " + stub.baseUrl());
        int reportsSeen = 0;
        int crashesSeen = 0;
        while (true) {
            Thread.sleep(500);
            List<Report> taken = stub.reports();
            for (; reportsSeen < taken.size(); reportsSeen++) {
                Report report = taken.get(reportsSeen);
                System.out.println("report " + report.path + " from " + report.clientId + ": " + report.body);
            }
            List<String> crashes = stub.crashReports();
            for (; crashesSeen < crashes.size(); crashesSeen++) {
                System.out.println("crash: " + crashes.get(crashesSeen));
            }
        }
    }
}
