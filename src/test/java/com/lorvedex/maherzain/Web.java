package com.lorvedex.maherzain;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The network a device would have: an HTTP server on 127.0.0.1 that the JVM's proxy setting
 * points every http:// address at, so the app's remote addresses reach it.
 */
final class Web implements AutoCloseable {
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /** A path here answers only once its latch is opened; the arrival is counted down first. */
    final Map<String, CountDownLatch[]> held = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    static final String RADIO_LIST = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://radio.example.com/one\n"
            + "#EXTINF:-1,Station Two\nhttp://radio.example.com/two\n";
    static final String PODCAST_FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode One</title><description>The first talk.</description>"
            + "<enclosure url=\"http://podcast.example.com/episode1.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
            + "</channel></rss>";
    /** A SHOUTcast status page: 3 listeners, on the air, peak 7, at most 10, 5 unique, 128 kbps. */
    static final String STATUS = "<html><body>3,1,7,10,5,128,Live Song</body></html>";

    /** Serves the app's remote lists, the stations' status and the podcast episode. */
    Web() throws IOException {
        // "ID3!" is 4 bytes, which matches length="4" in the feed's enclosure.
        page("/stations.m3u", RADIO_LIST).page("/podcast.xml", PODCAST_FEED).page("/7.html", STATUS)
                .page("/episode1.mp3", "ID3!");
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A proxy request carries the whole address, but only the path is used here. The same
            // path on two hosts therefore gets the same page.
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            CountDownLatch[] hold = held.get(path);
            if (hold != null) {
                // The arrival is counted first so a test can wait on hold[0] to know the request
                // has come in, then release it through hold[1]. If the wait is interrupted, the
                // request is answered anyway.
                hold[0].countDown();
                try {
                    hold[1].await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = pages.get(path);
            // -1 sends the 404 with no body, and a 200 declares its exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        // A cached pool keeps a held request from blocking the others.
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
        // Every latch is opened so handlers still waiting can finish before the server stops.
        for (CountDownLatch[] hold : held.values())
            hold[1].countDown();
        // The properties are cleared so later tests do not send requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
