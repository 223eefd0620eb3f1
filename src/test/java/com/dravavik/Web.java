package com.dravavik;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback HTTP server for the tests, with every https address mapped to it (test code only):
 * GitHub and the mod hosts are the network, which this machine does not reach.
 */
final class Web implements AutoCloseable {
    private static volatile int port;

    static {
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (port == 0) throw new IOException("no network here");
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
    }

    /** What is served, by path. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Paths answered with a redirect to another path. */
    final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** Each request: the path, with " range=…" when it asked for one. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Milliseconds to wait after each 4 KiB sent, so a download can be stopped halfway. */
    volatile int slow;
    private final HttpServer server;

    Web() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(path + (range != null ? " range=" + range : ""));
            try (OutputStream out = ex.getResponseBody()) {
                if (redirects.containsKey(path)) {
                    ex.getResponseHeaders().add("Location", redirects.get(path));
                    ex.sendResponseHeaders(302, -1);
                    return;
                }
                byte[] body = files.get(path);
                if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                int from = range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
                if (from >= body.length && from > 0) {
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                for (int at = from; at < body.length; at += 4096) {
                    out.write(body, at, Math.min(4096, body.length - at));
                    out.flush();
                    if (slow > 0) Thread.sleep(slow);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
        port = 0;
    }
}
