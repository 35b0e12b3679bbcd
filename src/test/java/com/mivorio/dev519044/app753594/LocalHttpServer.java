package com.mivorio.dev519044.app753594;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 for tests: each path answers with a fixed status, type and body. */
final class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;

    LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, so servers in parallel tests never clash; url()
        // reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Serves body at path, instead of what it served there before; with pauseMillis > 0 it is sent
     * in 64 KiB pieces, pausing between them.
     */
    LocalHttpServer serve(String path, int status, String contentType, byte[] body, long pauseMillis) {
        try {
            // removeContext throws IllegalArgumentException when nothing is registered at the
            // path, so the first serve of a path lands in the empty catch.
            server.removeContext(path);
        } catch (IllegalArgumentException notServedYet) {
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is fixed before any byte is sent, so a client reading a paused body waits
            // for the rest rather than seeing it end.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 70000-byte body goes out as 65536 bytes, a pause, then 4464 bytes and a second
                // pause.
                for (int i = 0; i < body.length; i += 65536) {
                    out.write(body, i, Math.min(65536, body.length - i));
                    if (pauseMillis > 0) {
                        Thread.sleep(pauseMillis);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
                // The client went away.
            }
        });
        return this;
    }

    LocalHttpServer serve(String path, int status, String contentType, String body) {
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
