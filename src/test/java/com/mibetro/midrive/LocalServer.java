/*
 * Runs an HTTP server on the loopback address for tests. Each request is read into a Request,
 * appended to a list in arrival order and then dispatched by exact path to a registered handler.
 * Handlers and canned replies may be added while the server runs, and requests() returns snapshots
 * that tests can inspect meanwhile. close stops the server at once and interrupts any handler
 * still running.
 */
package com.mibetro.midrive;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP server on 127.0.0.1 (free port) for tests. It records every request it gets and answers
 * each path with its handler; other paths get 404. Handlers run on their own threads, so one may
 * block or never answer without holding up the others.
 */
public final class LocalServer implements Closeable {

    /** A request as received; the body is read before the handler runs. */
    public static final class Request {
        public final String method;
        /** Path only, without the query. */
        public final String path;
        /** Raw path and query, as sent. */
        public final String uri;
        /**
         * The exchange's own header object; lookup by name ignores case.
         */
        public final Headers headers;
        public final String body;

        Request(String method, String path, String uri, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            // The first value of the header, or null when the request lacks it.
            return headers.getFirst(name);
        }
    }

    public interface Handler {
        /** Answers the request, e.g. with {@link LocalServer#send}. Returning without answering leaves the client waiting. */
        void handle(Request request, HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;
    /**
     * Shut down in close with shutdownNow, which interrupts handlers that are still blocked.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Concurrent, because tests may register handlers while server threads read the map.
     */
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so adds from server threads and reads from tests never clash; each add copies
     * the list, which suits test-sized traffic.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        // Port 0 asks the system for a free port, read back later in url; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        // One root context receives every path, and matching happens in this lambda, so it is
        // exact rather than by prefix.
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().toString(), exchange.getRequestHeaders(), readBody(exchange));
            // Recorded before the handler runs, so even a handler that never answers leaves a
            // record.
            requests.add(request);
            // Matched on the raw path: "/a" does not match "/a/", and the query plays no part.
            Handler handler = handlers.get(request.path);
            if (handler == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                handler.handle(request, exchange);
            }
        });
        server.start();
    }

    public LocalServer handle(String path, Handler handler) {
        // A second handler for the same path replaces the first; returning this allows chaining
        // such as reply(...).reply(...).
        handlers.put(path, handler);
        return this;
    }

    public LocalServer reply(String path, int status, String contentType, String body) {
        // The text is encoded as UTF-8 once, when the reply is registered.
        return reply(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public LocalServer reply(String path, int status, String contentType, byte[] body) {
        return handle(path, (request, exchange) -> send(exchange, status, contentType, body));
    }

    /** "http://127.0.0.1:port" followed by pathAndQuery. */
    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    public List<Request> requests() {
        // A copy, so requests arriving later do not change the returned list.
        return new ArrayList<>(requests);
    }

    public List<Request> requests(String path) {
        List<Request> list = new ArrayList<>();
        // Walks a snapshot of the copy-on-write list, so requests arriving meanwhile are not seen
        // and cause no error.
        for (Request request : requests) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // Length -1 tells HttpServer that no body follows, while 0 would mean chunked; "not found"
        // is sent as a fixed 9-byte body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // Stops with no delay, then interrupts executor threads, so tests do not wait for blocked
        // handlers.
        server.stop(0);
        executor.shutdownNow();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole body is read before dispatch, so the client's upload is finished when the
        // handler starts.
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        // Decoded as UTF-8 whatever charset the request declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
