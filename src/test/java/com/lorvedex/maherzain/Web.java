package com.lorvedex.maherzain;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The network a device would have: an HTTP server on 127.0.0.1 that the JVM's proxy setting
 * points every http:// address at, so the app's remote addresses reach it.
 */
final class Web implements AutoCloseable {
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /** A path here answers only once its latch is opened; the arrival is counted down first. */
    final Map<String, CountDownLatch[]> held = new ConcurrentHashMap<>();
    private final HttpServer server;

    Web() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            CountDownLatch[] hold = held.get(path);
            if (hold != null) {
                hold[0].countDown();
                try {
                    hold[1].await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = pages.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    Web page(String path, String text) {
        pages.put(path, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public void close() {
        for (CountDownLatch[] hold : held.values())
            hold[1].countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
