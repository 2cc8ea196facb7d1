/*
 * Runs a JDK HttpServer on a free loopback port until close. Every path goes through handle, which
 * decodes the URL-encoded form body. Under the instance lock, which the test-side setters and
 * readers also take, handle logs the path and dispatches, answering 404 for unknown paths. Form
 * endpoints reply with result's XML envelope, code Y or N. Sign-in adds the device to the
 * account's set, and buy list, sync and download then require that device. Downloads decrypt id,
 * device and book with CalrovioReaderCipher and answer 403 with no body on any refusal.
 */
package com.calrovio.epub.stubs;

import com.calrovio.epub.store.cipher.CalrovioReaderCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the store server (the program's AppConfig2.storeServerUrl): sign-in, the buy list
 * and the one-book purchase check, reading-data sync (read and write), device release, and the
 * book and thumbnail downloads. It answers the form POSTs that service/store/StoreApi (through the
 * store.data request classes) and store/cover (BookDownloader, ThumbnailLoader) send, in the
 * shapes their parsers read: {@code <result><code>Y|N</code><desc>…</desc></result>}, plus
 * {@code <book>} elements for the buy list.
 *
 * It knows only what a test's own calls give it: the accounts it accepts ({@link #addAccount}),
 * the books it can serve ({@link #addBook}) and who bought which ({@link #addPurchase}). Anyone
 * else is refused; without a purchase the buy list is empty and the one-book check says "not
 * bought". Sync keeps what is written and gives it back when read. Listens on 127.0.0.1 only.
 */
public final class StoreServer implements AutoCloseable {

	public static final String MSG_WRONG_LOGIN = "The id or password is not correct.";
	public static final String MSG_NOT_SIGNED_IN = "This device is not signed in.";
	public static final String MSG_NOT_BOUGHT = "This book has not been bought.";

	/** A book the server can serve; ids are plain here and enciphered on the wire. */
	public static final class Book {
		public final String bookId;
		public final String title;
		public final String author;
		public final String publisher;
		public final String fileName;
		final byte[] file;
		final byte[] thumbnail;

		Book(String bookId, String title, String author, String publisher, String fileName, byte[] file, byte[] thumbnail) {
			this.bookId = bookId;
			this.title = title;
			this.author = author;
			this.publisher = publisher;
			this.fileName = fileName;
			this.file = file;
			this.thumbnail = thumbnail;
		}
	}

	/** One entry of an uploaded sync document (key_info and its ten data values). */
	public static final class Sync {
		public final String bookId;
		public final String createDt;
		public final String sourceDt;
		public final String kind;
		public final String gubn;
		public final List<String> data;
		final String xml;

		Sync(String bookId, String createDt, String sourceDt, String kind, String gubn, List<String> data, String xml) {
			this.bookId = bookId;
			this.createDt = createDt;
			this.sourceDt = sourceDt;
			this.kind = kind;
			this.gubn = gubn;
			this.data = data;
			this.xml = xml;
		}
	}

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Set<String>> devices = new HashMap<>();
	private final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, Set<String>> purchases = new HashMap<>();
	private final Map<String, Map<String, Sync>> syncs = new HashMap<>();
	private final List<String> requests = new ArrayList<>();

	private StoreServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static StoreServer start() throws IOException {
		return new StoreServer();
	}

	/** The address to put into AppConfig2.storeServerUrl. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** The one account (or more) sign-in accepts. */
	public synchronized void addAccount(String id, String password) {
		passwords.put(id, password);
	}

	/** A book the store sells: its file (sent as fileName) and its thumbnail image. */
	public synchronized void addBook(String bookId, String title, String author, String publisher,
			String fileName, byte[] file, byte[] thumbnail) {
		books.put(bookId, new Book(bookId, title, author, publisher, fileName, file, thumbnail));
	}

	/** The account has bought the book (which must have been added). */
	public synchronized void addPurchase(String id, String bookId) {
		if (!books.containsKey(bookId)) {
			throw new IllegalArgumentException("no book " + bookId);
		}
		purchases.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(bookId);
	}

	/** The purchase is taken back (refunded). */
	public synchronized void removePurchase(String id, String bookId) {
		Set<String> bought = purchases.get(id);
		if (bought != null) {
			bought.remove(bookId);
		}
	}

	/** The device UUIDs signed in for the account. */
	public synchronized Set<String> devicesOf(String id) {
		return new LinkedHashSet<>(devices.getOrDefault(id, new LinkedHashSet<>()));
	}

	/** What the account's uploads have stored, oldest first. */
	public synchronized List<Sync> syncsOf(String id) {
		return new ArrayList<>(syncs.getOrDefault(id, new LinkedHashMap<>()).values());
	}

	/** The paths of the requests received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				requests.add(path);
				switch (path) {
				case "/bookstore/web/store/userlogin.php":
					login(exchange, form);
					break;
				case "/bookstore/web/store/buylist.php":
					buyList(exchange, form);
					break;
				case "/bookstore/web/store/onebooksync.php":
				case "/bookstore/web/store/syncbookread.php":
					readSync(exchange, form);
					break;
				case "/bookstore/web/store/syncbookwrite.php":
					writeSync(exchange, form);
					break;
				case "/bookstore/web/store/devicerelease.php":
					release(exchange, form);
					break;
				case "/store/web/store/downloadlist.php":
					download(exchange, form, false);
					break;
				case "/bookstore/web/store/bookthumbdownload.php":
					download(exchange, form, true);
					break;
				default:
					exchange.sendResponseHeaders(404, -1);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
		String id = form.getOrDefault("id", "");
		String password = passwords.get(id);
		String device = form.getOrDefault("device_id", "");
		if (password == null || !password.equals(form.get("password")) || device.isEmpty()) {
			result(exchange, "N", MSG_WRONG_LOGIN, "");
			return;
		}
		devices.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(device);
		result(exchange, "Y", "", "");
	}

	private boolean signedIn(String id, String device) {
		return passwords.containsKey(id) && devices.getOrDefault(id, new LinkedHashSet<>()).contains(device);
	}

	private boolean bought(String id, String bookId) {
		return purchases.getOrDefault(id, new LinkedHashSet<>()).contains(bookId);
	}

	/** book_id "all": the whole list; otherwise the purchase check of that one book. */
	private void buyList(HttpExchange exchange, Map<String, String> form) throws IOException {
		String id = form.getOrDefault("id", "");
		if (!signedIn(id, form.getOrDefault("device_id", ""))) {
			result(exchange, "N", MSG_NOT_SIGNED_IN, "");
			return;
		}
		String bookId = form.getOrDefault("book_id", "");
		if (!bookId.equals("all")) {
			if (bought(id, bookId)) {
				result(exchange, "Y", "", "");
			} else {
				result(exchange, "N", MSG_NOT_BOUGHT, "");
			}
			return;
		}
		StringBuilder list = new StringBuilder("<books>");
		for (String bought : purchases.getOrDefault(id, new LinkedHashSet<>())) {
			Book book = books.get(bought);
			list.append("<book>")
					.append("<bookid>").append(CalrovioReaderCipher.encrypt(book.bookId)).append("</bookid>")
					.append("<gubn>1</gubn>")
					.append("<title>").append(cdata(book.title)).append("</title>")
					.append("<author>").append(cdata(book.author)).append("</author>")
					.append("<publisher>").append(cdata(book.publisher)).append("</publisher>")
					.append("<bookpath>").append(CalrovioReaderCipher.encrypt(book.fileName)).append("</bookpath>")
					.append("<bookthumbpath>").append(CalrovioReaderCipher.encrypt(book.bookId + ".png")).append("</bookthumbpath>")
					.append("<booksize>").append(book.file.length).append("</booksize>")
					.append("</book>");
		}
		list.append("</books>");
		result(exchange, "Y", "", list.toString());
	}

	/** Gives back what was written: all of the account's entries, or one book's (book_id). */
	private void readSync(HttpExchange exchange, Map<String, String> form) throws IOException {
		String id = form.getOrDefault("id", "");
		if (!signedIn(id, form.getOrDefault("device_id", ""))) {
			result(exchange, "N", MSG_NOT_SIGNED_IN, "");
			return;
		}
		String bookId = form.getOrDefault("book_id", "");
		StringBuilder list = new StringBuilder("<syncs>");
		for (Sync sync : syncs.getOrDefault(id, new LinkedHashMap<>()).values()) {
			if (bookId.isEmpty() || bookId.equals(sync.bookId)) {
				list.append(sync.xml);
			}
		}
		list.append("</syncs>");
		result(exchange, "Y", "", list.toString());
	}

	/** Keeps each uploaded entry, a later one replacing the same book, kind and creation date. */
	private void writeSync(HttpExchange exchange, Map<String, String> form) throws IOException {
		String id = form.getOrDefault("id", "");
		Document doc = parse(form.getOrDefault("sync_data", ""));
		if (doc == null) {
			result(exchange, "N", "The sync data could not be read.", "");
			return;
		}
		Element auth = (Element) doc.getElementsByTagName("authinfo").item(0);
		if (auth == null || !id.equals(text(auth, "id")) || !signedIn(id, text(auth, "deviceid"))) {
			result(exchange, "N", MSG_NOT_SIGNED_IN, "");
			return;
		}
		Map<String, Sync> kept = syncs.computeIfAbsent(id, k -> new LinkedHashMap<>());
		NodeList entries = doc.getElementsByTagName("sync");
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			List<String> data = new ArrayList<>();
			NodeList values = entry.getElementsByTagName("data");
			StringBuilder xml = new StringBuilder("<sync><key_info>");
			Sync sync;
			String bookId = text(entry, "bookid");
			String createDt = text(entry, "createdt");
			String sourceDt = text(entry, "sourcedt");
			String kind = text(entry, "kind");
			String gubn = text(entry, "gubn");
			xml.append("<bookid>").append(cdata(bookId)).append("</bookid><createdt>").append(createDt)
					.append("</createdt><sourcedt>").append(sourceDt).append("</sourcedt><kind>").append(kind)
					.append("</kind><gubn>").append(gubn).append("</gubn></key_info><datas>");
			for (int j = 0; j < values.getLength(); j++) {
				String value = values.item(j).getTextContent();
				data.add(value);
				xml.append("<data>").append(cdata(value)).append("</data>");
			}
			xml.append("</datas></sync>");
			sync = new Sync(bookId, createDt, sourceDt, kind, gubn, data, xml.toString());
			String key = bookId + "|" + kind + "|" + createDt;
			// Removing first moves a replaced entry to the end of the LinkedHashMap, so syncsOf
			// and readSync list entries in the order they were last uploaded.
			kept.remove(key);
			kept.put(key, sync);
		}
		result(exchange, "Y", "", "");
	}

	private void release(HttpExchange exchange, Map<String, String> form) throws IOException {
		String id = form.getOrDefault("id", "");
		String password = passwords.get(id);
		if (password == null || !password.equals(form.get("password"))) {
			result(exchange, "N", MSG_WRONG_LOGIN, "");
			return;
		}
		devices.getOrDefault(id, new LinkedHashSet<>()).remove(form.getOrDefault("device_id", ""));
		result(exchange, "Y", "", "");
	}

	/**
	 * The book file (url_gubun 300) or its thumbnail (310), only to a signed-in device of an
	 * account that bought it; id, device_id and book_id arrive enciphered. A refusal has no body.
	 */
	private void download(HttpExchange exchange, Map<String, String> form, boolean thumbnail) throws IOException {
		String id = CalrovioReaderCipher.decrypt(form.get("id"));
		String device = CalrovioReaderCipher.decrypt(form.get("device_id"));
		String bookId = CalrovioReaderCipher.decrypt(form.get("book_id"));
		Book book = books.get(bookId);
		String gubun = form.getOrDefault("url_gubun", "");
		if (book == null || !signedIn(id, device) || !bought(id, bookId)
				|| !gubun.equals(thumbnail ? "310" : "300")) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		byte[] body = thumbnail ? book.thumbnail : book.file;
		if (thumbnail) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/epub+zip");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + book.fileName);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void result(HttpExchange exchange, String code, String desc, String extra) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><result><code>" + code + "</code><desc>"
				+ cdata(desc) + "</desc></result>" + extra + "</response>";
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String cdata(String text) {
		return text.isEmpty() ? "" : "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	private static String text(Element parent, String tag) {
		NodeList found = parent.getElementsByTagName(tag);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent();
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}
}
