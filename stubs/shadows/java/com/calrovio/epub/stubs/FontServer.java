/*
 * Only GET is served, and other methods get 404. A path ending in / that names no file lists, in
 * name order, every name under it minus that prefix, deeper ones included, and gets 404 when none
 * match.
 */
package com.calrovio.epub.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the font server the reader's option panel downloads font families from
 * (reader/font FontDownloadThread: a plain GET of FontFamily.getDownloadUrl(), that is
 * AppConfig2.fontServerUrl + "/" + language code + "/" + the family's ZIP file name, saved into the
 * shared storage's Download folder and unpacked into the language's font folder). It listens on
 * 127.0.0.1 on a free port and serves the font ZIPs its caller adds: "/en/Charis_SIL.zip"; the list
 * of a language's files, one name a line, at "/en/". Any other path is 404. A test sets
 * AppConfig2.fontServerUrl to {@link #baseUrl()}.
 */
public final class FontServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = Collections.synchronizedMap(new TreeMap<String, byte[]>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private FontServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static FontServer start() throws IOException {
        return new FontServer();
    }

    /** Serves a font ZIP under a language code ("en") and its file name. */
    public void add(String langCode, String fileName, byte[] zip) {
        files.put("/" + langCode + "/" + fileName, zip);
    }

    /** The value for AppConfig2.fontServerUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths requested so far, in order ("GET /en/Charis_SIL.zip"). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = null;
        String type = "application/zip";
        if ("GET".equals(exchange.getRequestMethod())) {
            body = files.get(path);
            if (body == null && path.endsWith("/")) {
                StringBuilder list = new StringBuilder();
                synchronized (files) {
                    for (String name : files.keySet()) {
                        if (name.startsWith(path)) {
                            list.append(name.substring(path.length())).append('\n');
                        }
                    }
                }
                body = list.length() > 0 ? list.toString().getBytes(StandardCharsets.UTF_8) : null;
                type = "text/plain; charset=utf-8";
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
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
