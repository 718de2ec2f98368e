/*
 * Serves the files under the local stubs/ folder over HTTP on localhost port 8089 for the tests.
 * One server is shared by the whole JVM: start creates it on the first call and returns at once
 * after that.
 */
package com.zenbetro.jibrilwahab;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Test helper: serves the stand-in host's folder stubs/ on http://localhost:8089/, as
 * `python3 -m http.server 8089 --directory stubs` does for the start example.
 */
final class StubHost {

    static final String URL = "http://localhost:8089/";

    /**
     * Null until the first start; nothing here stops it, so it lives until the JVM exits.
     */
    private static HttpServer server;

    /** Starts the host once for the test run; later calls reuse it. */
    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            // Example: a request for /remote.wav maps to stubs/remote.wav once the leading slash
            // is dropped.
            File file = new File("stubs", exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            // The type is chosen by extension: .wav gives audio/wav, .html gives text/html and any
            // other file is sent as RSS.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
                    : name.endsWith(".html") ? "text/html" : "application/rss+xml");
            byte[] body = Files.readAllBytes(file.toPath());
            // The body is read whole first, so its exact length can be sent before it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
