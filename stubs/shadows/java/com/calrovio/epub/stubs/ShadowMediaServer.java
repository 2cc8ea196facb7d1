package com.calrovio.epub.stubs;

import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native media server of the maker's library (MediaServer.jniStartMediaServer,
 * the library is not available here). When the book's resources come from the SDK's in-memory
 * book (a resource loader other than DEFAULT), MediaOverlayPlayer and the media layers play a
 * book's audio and video from "http://" + host + ":" + port + "/" + the entry's path in the book
 * (e.g. "OEBPS/audio/ch1.mp3"). This server listens on the host it is given (127.0.0.1) and a
 * free port, which it hands back, and answers GET /path with that entry's bytes as the
 * in-memory book gives them (InternalEPubDataProvider, as its callers read the size first); an
 * entry the book lacks is 404.
 */
@Implements(className = "com.calrovio.epub.reader.media.MediaServer", isInAndroidSdk = false)
public class ShadowMediaServer {

	/** The running server; the program starts it once. */
	static HttpServer server;

	@Implementation
	protected int jniStartMediaServer(String ip) {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), 0), 0);
			server.createContext("/", ShadowMediaServer::serve);
			server.start();
			return server.getAddress().getPort();
		} catch (IOException e) {
			return 0;
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		InternalEPubDataProvider book = InternalEPubDataProvider.getInstance();
		long size = book.getFileSize(path);
		byte[] body = size > 0 ? book.getFileContent(path, 0, (int) size) : null;
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = path.toLowerCase();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
				: name.endsWith(".mp4") || name.endsWith(".m4v") ? "video/mp4"
				: name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
