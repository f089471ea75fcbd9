/*
 * Stand-in for the speed-test servers, part of StubServer: under /speedtest/ it answers latency
 * requests (latency), serves download bytes (download) and takes upload bytes (upload), all at
 * one shared rate of bytes per second. The app's SDK preference speed_test_server_url points the
 * speed engine at StubServer.baseUrl() + "speedtest/".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class SpeedTestHandlers {

    /**
     * The rate of the downloads and uploads together, set with the system property
     * speedtest.bytesPerSecond.
     */
    private static final long bytesPerSecond = Long.getLong("speedtest.bytesPerSecond", 2000000L);
    /**
     * How long a latency request waits before its answer, set with speedtest.latencyMillis.
     */
    private static final long latencyMillis = Long.getLong("speedtest.latencyMillis", 20L);
    /**
     * The time from which the next chunk may move.
     */
    private static long nextFreeNanos;

    private SpeedTestHandlers() {
    }

    static void register(HttpServer server) {
        server.createContext("/speedtest/latency", new LatencyHandler());
        server.createContext("/speedtest/download", new DownloadHandler());
        server.createContext("/speedtest/upload", new UploadHandler());
    }

    /**
     * Waits until {@code bytes} more may move at the rate; chunks of all connections take turns.
     */
    static void pace(int bytes) throws IOException {
        long start;
        synchronized (SpeedTestHandlers.class) {
            // A late wake-up or a short wait for the client is made up by the next chunks; only a
            // pause of over a second restarts the schedule from now.
            long now = System.nanoTime();
            start = now - nextFreeNanos > 1000000000L ? now : nextFreeNanos;
            nextFreeNanos = start + bytes * 1000000000L / bytesPerSecond;
        }
        long wait = start - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    static final class LatencyHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                Thread.sleep(latencyMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            StubServer.answer(exchange, 200, "");
        }
    }

    /**
     * GET: random bytes at the rate until the client stops reading, or 100 MB.
     */
    static final class DownloadHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] chunk = new byte[16384];
            new Random().nextBytes(chunk);
            long size = 100L * 1024 * 1024;
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                for (long sent = 0; sent < size; sent += chunk.length) {
                    pace(chunk.length);
                    out.write(chunk);
                    out.flush();
                }
            } catch (IOException ignored) {
                // The client closed the connection.
            } finally {
                exchange.close();
            }
        }
    }

    /**
     * POST: reads the body at the rate and answers with the number of bytes taken.
     */
    static final class UploadHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] buffer = new byte[16384];
            long taken = 0;
            InputStream in = exchange.getRequestBody();
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    pace(n);
                    taken += n;
                }
            } catch (IOException e) {
                exchange.close();
                return;
            }
            StubServer.answer(exchange, 200, String.valueOf(taken));
        }
    }
}
