package com.brivitix.acc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 for the tests' downloads. It serves the bytes put in files (as HTML
 * for a name ending in .html, as audio otherwise), answers 404 for other paths, and trickles
 * /slow.mp3 out for ten seconds.
 */
final class TestServer implements AutoCloseable {

    /**
     * Keys are request paths with their leading slash, as url() is given them.
     */
    final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 takes a free port, which url() reads back; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            try (OutputStream out = exchange.getResponseBody()) {
                if ("/slow.mp3".equals(path)) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    // Length 0 sends the body chunked, so the client never learns the size; 200
                    // blocks of 1 KiB every 50ms make about ten seconds.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 200; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(50);
                    }
                } else if (body == null) {
                    // Length -1 means the response has no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type",
                            path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool lets other requests be served while /slow.mp3 is still trickling out.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
