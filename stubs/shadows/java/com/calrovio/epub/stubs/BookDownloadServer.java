/*
 * A request of any method but GET gets 404, even for a registered path. While held, every answer,
 * 404s included, waits for release() or at most 30 seconds, and close() releases waiting answers
 * before it stops the server. Each request is recorded before any wait, so a test can see it
 * arrive while answers are held.
 */
package com.calrovio.epub.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for a web site a book is linked from: when the user opens an http(s) link to an
 * EPUB with the program ("open in"), EpubImportThread downloads it with a plain GET
 * (util.DownloadTask2: reads Content-Length for the progress, then the body) into the shared
 * storage's Download folder. The server listens on 127.0.0.1 on a free port and serves the files
 * a test puts into it by path; any other path is 404. A test points the VIEW intent at
 * {@link #url(String)}.
 */
public final class BookDownloadServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** While set, answers wait until the test releases them, as a slow connection would. */
    private volatile CountDownLatch held = null;

    private BookDownloadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static BookDownloadServer start() throws IOException {
        return new BookDownloadServer();
    }

    /** Serves body at path (for example "/books/moon.epub"). */
    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    /** The address of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Makes the next answers wait until {@link #release()}. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    /** Lets the held answers go. */
    public void release() {
        CountDownLatch latch = held;
        held = null;
        if (latch != null) {
            latch.countDown();
        }
    }

    /** The paths requested so far, in order ("GET /books/moon.epub"). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        CountDownLatch latch = held;
        if (latch != null) {
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".epub") ? "application/epub+zip" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
