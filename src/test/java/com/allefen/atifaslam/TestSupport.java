package com.allefen.atifaslam;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Helpers shared by the tests. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts an HTTP server on 127.0.0.1 (any free port). {@code routes} are triples of path,
     * content type and body (byte[] or String); any other path answers 404. Stop it with stop(0).
     */
    static HttpServer serve(Object... routes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            String type = null;
            for (int i = 0; i + 2 < routes.length; i += 3) {
                if (routes[i].equals(path)) {
                    type = (String) routes[i + 1];
                    body = routes[i + 2] instanceof byte[] ? (byte[]) routes[i + 2] : ((String) routes[i + 2]).getBytes("UTF-8");
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The URL of {@code path} on a server from {@link #serve}. */
    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
