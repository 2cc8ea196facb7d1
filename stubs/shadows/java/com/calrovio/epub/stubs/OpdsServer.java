/*
 * Builds every answer on request from the categories and books in memory, under the same lock that
 * addCategory and addBook take, so a book added while serving shows in the next request. Unlike a
 * real host, it listens only on the loopback address, stamps everything with one fixed updated
 * time, and generates its covers, EPUBs and PDFs.
 */
package com.calrovio.epub.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the outside OPDS catalogue hosts (the catalogues DbHelper inserts, and any a
 * user adds), which can't be reached here. A com.sun.net.httpserver server on 127.0.0.1 that
 * builds an OPDS 1.x catalogue (Atom feeds) from the categories and books its caller adds:
 * <ul>
 * <li>{@code /opds}: the root navigation feed, one subsection entry per category;</li>
 * <li>{@code /opds/c/CAT}: a category's sub-catalogue (navigation feed): its books by title and
 * by author;</li>
 * <li>{@code /opds/c/CAT/books?sort=title|author&page=N}: an acquisition feed, pageSize books a
 * page, with next / previous / first / last links;</li>
 * <li>{@code /opds/entries/ID}: a book's complete entry (an Atom entry document);</li>
 * <li>{@code /opds/covers/ID.png}, {@code ID-thumb.png}: its cover and thumbnail (one solid colour
 * PNG each, built here);</li>
 * <li>{@code /opds/books/ID.epub}, {@code ID.pdf}: the book itself, built here;</li>
 * <li>{@code /}: a plain HTML page (no feed); anything else: 404 with an HTML body.</li>
 * </ul>
 * Every feed carries self and start links; hrefs are server-absolute paths, so the reader resolves
 * them against the address it fetched. Run by itself (after {@code mvn test-compile}):
 * {@code java -cp <test classes> com.calrovio.epub.stubs.OpdsServer PORT [CATEGORY/TITLE/AUTHOR ...]}.
 */
public final class OpdsServer {

	public static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	public static final String NAV_TYPE = "application/atom+xml;profile=opds-catalog;kind=navigation";
	public static final String ACQ_TYPE = "application/atom+xml;profile=opds-catalog;kind=acquisition";
	public static final String ENTRY_TYPE = "application/atom+xml;type=entry;profile=opds-catalog";
	public static final String EPUB_TYPE = "application/epub+zip";
	public static final String PDF_TYPE = "application/pdf";

	/** One category of the catalogue: a sub-catalogue of the root. */
	public static final class Category {
		public final String id;
		public final String title;
		public final String description;
		final List<Book> books = new ArrayList<Book>();

		Category(String id, String title, String description) {
			this.id = id;
			this.title = title;
			this.description = description;
		}
	}

	/** One book: its entry's metadata, the colour of its cover, and the text of its one chapter. */
	public static final class Book {
		public final String id;
		public final String title;
		public final String author;
		public final String summary;
		public final String description;
		public final int coverColor;

		Book(String id, String title, String author, String summary, String description, int coverColor) {
			this.id = id;
			this.title = title;
			this.author = author;
			this.summary = summary;
			this.description = description;
			this.coverColor = coverColor;
		}
	}

	private final String title;
	private final int pageSize;
	private final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	private final Map<String, Book> books = new LinkedHashMap<String, Book>();
	/** The path and query of every request, in order. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	/** A catalogue named title whose acquisition feeds hold pageSize books a page. */
	public OpdsServer(String title, int pageSize) {
		this.title = title;
		this.pageSize = pageSize;
	}

	public synchronized Category addCategory(String id, String title, String description) {
		Category category = new Category(id, title, description);
		categories.put(id, category);
		return category;
	}

	/** Adds a book to category; its cover is one colour (0xRRGGBB). */
	public synchronized Book addBook(String categoryId, String id, String title, String author,
			String summary, String description, int coverColor) {
		Book book = new Book(id, title, author, summary, description, coverColor);
		// An unknown categoryId throws NullPointerException before the book reaches either map. A
		// repeated id replaces the earlier book for lookups by id, while the category keeps both.
		categories.get(categoryId).books.add(book);
		books.put(id, book);
		return book;
	}

	/** Starts on 127.0.0.1 at port (0: any free port). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The address a user adds as the catalogue: its root navigation feed. */
	public String rootUrl() {
		return "http://127.0.0.1:" + port() + "/opds";
	}

	/** The address of path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/** The paths (with query) requested so far. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public static void main(String[] args) throws Exception {
		OpdsServer server = new OpdsServer("Local catalogue", 2);
		int n = 0;
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split("/", 3);
			// Example: "Science Fiction/Dune/Herbert" becomes book1, Dune by Herbert, in category
			// science-fiction, while "Poetry" alone gives a book titled Poetry with no author.
			// Colours step by 0x3355AA, so book2 is 0x66AB54.
			String category = parts[0].toLowerCase().replaceAll("[^a-z0-9]+", "-");
			if (!server.categories.containsKey(category)) {
				server.addCategory(category, parts[0], "");
			}
			n++;
			server.addBook(category, "book" + n, parts.length > 1 ? parts[1] : parts[0],
					parts.length > 2 ? parts[2] : "", "", "", (n * 0x3355AA) & 0xFFFFFF);
		}
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("OPDS catalogue at " + server.rootUrl());
	}

	// ---------------------------------------------------------------- requests

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String query = (uri.getRawQuery() != null) ? uri.getRawQuery() : "";
		requests.add(query.isEmpty() ? path : path + "?" + query);
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/html", page("Only GET is served here."));
				return;
			}
			// "/opds/c/fiction/books" splits into "", opds, c, fiction, books, so parts[2] is the
			// kind and parts[3] the id.
			String[] parts = path.split("/");
			synchronized (this) {
				if (path.equals("/")) {
					send(exchange, 200, "text/html", page("A local OPDS catalogue: its root feed is /opds."));
				} else if (path.equals("/opds") || path.equals("/opds/")) {
					send(exchange, 200, NAV_TYPE, rootFeed());
				} else if (parts.length == 4 && parts[2].equals("c") && categories.containsKey(parts[3])) {
					send(exchange, 200, NAV_TYPE, categoryFeed(categories.get(parts[3])));
				} else if (parts.length == 5 && parts[2].equals("c") && parts[4].equals("books")
						&& categories.containsKey(parts[3])) {
					String sort = param(query, "sort", "title");
					// A page that is not a number throws NumberFormatException, which the catch
					// below turns into a 500 page.
					int pageNo = Integer.parseInt(param(query, "page", "1"));
					String feed = acquisitionFeed(categories.get(parts[3]), sort, pageNo);
					if (feed == null) {
						send(exchange, 404, "text/html", page("No such page."));
					} else {
						send(exchange, 200, ACQ_TYPE, feed);
					}
				} else if (parts.length == 4 && parts[2].equals("entries") && books.containsKey(parts[3])) {
					send(exchange, 200, ENTRY_TYPE, xml() + entry(books.get(parts[3]), true, true));
				} else if (parts.length == 4 && parts[2].equals("covers") && parts[3].endsWith(".png")
						&& books.containsKey(parts[3].replaceFirst("(-thumb)?\\.png$", ""))) {
					// The id drops .png or -thumb.png: b1-thumb.png is book b1's 60x90 thumbnail,
					// and b1.png is its 300x450 cover.
					Book book = books.get(parts[3].replaceFirst("(-thumb)?\\.png$", ""));
					boolean thumb = parts[3].endsWith("-thumb.png");
					send(exchange, 200, "image/png", png(thumb ? 60 : 300, thumb ? 90 : 450, book.coverColor));
				} else if (parts.length == 4 && parts[2].equals("books") && parts[3].endsWith(".epub")
						&& books.containsKey(parts[3].substring(0, parts[3].length() - 5))) {
					send(exchange, 200, EPUB_TYPE, epub(books.get(parts[3].substring(0, parts[3].length() - 5))));
				} else if (parts.length == 4 && parts[2].equals("books") && parts[3].endsWith(".pdf")
						&& books.containsKey(parts[3].substring(0, parts[3].length() - 4))) {
					send(exchange, 200, PDF_TYPE, pdf(books.get(parts[3].substring(0, parts[3].length() - 4))));
				} else {
					send(exchange, 404, "text/html", page("Not found: " + path));
				}
			}
		} catch (RuntimeException e) {
			// Only runtime errors become a 500 page; an IOException while sending propagates out
			// of handle.
			send(exchange, 500, "text/html", page("Server error: " + e));
		}
	}

	/**
	 * The query is not decoded, and the first pair named exactly name wins: in sort=author&page=2,
	 * page gives 2.
	 */
	private static String param(String query, String name, String fallback) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return pair.substring(eq + 1);
			}
		}
		return fallback;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + (type.startsWith("image/") ? "" : ";charset=utf-8"),
				body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String page(String text) {
		return "<!DOCTYPE html><html><head><title>OPDS</title></head><body><p>" + esc(text) + "</p></body></html>";
	}

	// ---------------------------------------------------------------- feeds

	private static String xml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String link(String rel, String href, String type) {
		return "<link rel=\"" + rel + "\" href=\"" + esc(href) + "\" type=\"" + type + "\"/>\n";
	}

	private static String feedHead(String id, String title, String self, String selfType) {
		return xml() + "<feed xmlns=\"" + ATOM_NS + "\" xmlns:opds=\"http://opds-spec.org/2010/catalog\">\n"
				+ "<id>" + esc(id) + "</id>\n<title>" + esc(title) + "</title>\n"
				+ "<updated>2024-01-01T00:00:00Z</updated>\n"
				+ "<author><name>Local catalogue</name></author>\n"
				+ link("self", self, selfType) + link("start", "/opds", NAV_TYPE);
	}

	private String rootFeed() {
		StringBuilder sb = new StringBuilder(feedHead("urn:local:root", title, "/opds", NAV_TYPE));
		for (Category category : categories.values()) {
			sb.append("<entry>\n<title>").append(esc(category.title)).append("</title>\n")
					.append("<id>urn:local:c:").append(esc(category.id)).append("</id>\n")
					.append("<updated>2024-01-01T00:00:00Z</updated>\n")
					.append("<content type=\"text\">").append(esc(category.description)).append("</content>\n")
					.append(link("subsection", "/opds/c/" + category.id, NAV_TYPE))
					.append("</entry>\n");
		}
		return sb.append("</feed>\n").toString();
	}

	private String categoryFeed(Category category) {
		String base = "/opds/c/" + category.id;
		StringBuilder sb = new StringBuilder(feedHead("urn:local:c:" + category.id, category.title, base, NAV_TYPE));
		sb.append(link("up", "/opds", NAV_TYPE));
		String[][] sorts = { { "title", "By title", "The " + category.books.size() + " books, A to Z by title." },
				{ "author", "By author", "The " + category.books.size() + " books, A to Z by author." } };
		for (String[] sort : sorts) {
			sb.append("<entry>\n<title>").append(sort[1]).append("</title>\n")
					.append("<id>urn:local:c:").append(esc(category.id)).append(':').append(sort[0]).append("</id>\n")
					.append("<updated>2024-01-01T00:00:00Z</updated>\n")
					.append("<content type=\"text\">").append(esc(sort[2])).append("</content>\n")
					.append(link("subsection", base + "/books?sort=" + sort[0] + "&page=1", ACQ_TYPE))
					.append("</entry>\n");
		}
		return sb.append("</feed>\n").toString();
	}

	/** Page pageNo (from 1) of category's books in sort order; null past the last page. */
	private String acquisitionFeed(Category category, final String sort, int pageNo) {
		List<Book> sorted = new ArrayList<Book>(category.books);
		Collections.sort(sorted, new Comparator<Book>() {
			@Override
			public int compare(Book a, Book b) {
				return "author".equals(sort) ? a.author.compareToIgnoreCase(b.author) : a.title.compareToIgnoreCase(b.title);
			}
		});
		// Example: 5 books at pageSize 2 give (5 + 1) / 2 = 3 pages, with page 3 holding only the
		// fifth book. An empty category still has one page, with no entries.
		int pages = Math.max(1, (sorted.size() + pageSize - 1) / pageSize);
		if (pageNo < 1 || pageNo > pages) {
			return null;
		}
		String base = "/opds/c/" + category.id + "/books?sort=" + sort + "&page=";
		String heading = category.title + ("author".equals(sort) ? ", by author" : ", by title");
		StringBuilder sb = new StringBuilder(feedHead("urn:local:c:" + category.id + ":" + sort + ":" + pageNo,
				heading, base + pageNo, ACQ_TYPE));
		sb.append(link("up", "/opds/c/" + category.id, NAV_TYPE));
		sb.append(link("first", base + 1, ACQ_TYPE)).append(link("last", base + pages, ACQ_TYPE));
		if (pageNo > 1) {
			sb.append(link("previous", base + (pageNo - 1), ACQ_TYPE));
		}
		if (pageNo < pages) {
			sb.append(link("next", base + (pageNo + 1), ACQ_TYPE));
		}
		for (Book book : sorted.subList((pageNo - 1) * pageSize, Math.min(sorted.size(), pageNo * pageSize))) {
			sb.append(entry(book, false, false));
		}
		return sb.append("</feed>\n").toString();
	}

	/**
	 * A book's entry: in a feed a partial entry (summary, links, and an alternate link to the
	 * complete entry); as a document of its own, the complete entry, with the HTML description.
	 */
	private static String entry(Book book, boolean complete, boolean document) {
		StringBuilder sb = new StringBuilder(document ? "<entry xmlns=\"" + ATOM_NS + "\">\n" : "<entry>\n");
		sb.append("<title>").append(esc(book.title)).append("</title>\n")
				.append("<id>urn:local:book:").append(esc(book.id)).append("</id>\n")
				.append("<updated>2024-01-01T00:00:00Z</updated>\n")
				.append("<author><name>").append(esc(book.author)).append("</name></author>\n")
				.append("<summary type=\"text\">").append(esc(book.summary)).append("</summary>\n");
		if (complete) {
			sb.append("<content type=\"html\">").append(esc(book.description)).append("</content>\n");
		} else {
			sb.append(link("alternate", "/opds/entries/" + book.id, ENTRY_TYPE));
		}
		sb.append(link("http://opds-spec.org/image", "/opds/covers/" + book.id + ".png", "image/png"))
				.append(link("http://opds-spec.org/image/thumbnail", "/opds/covers/" + book.id + "-thumb.png", "image/png"))
				.append(link("http://opds-spec.org/acquisition/open-access", "/opds/books/" + book.id + ".epub", EPUB_TYPE))
				.append(link("http://opds-spec.org/acquisition/open-access", "/opds/books/" + book.id + ".pdf", PDF_TYPE));
		return sb.append("</entry>\n").toString();
	}

	// ---------------------------------------------------------------- files

	/** A PNG of width x height pixels, all of colour 0xRRGGBB. */
	static byte[] png(int width, int height, int color) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Each row is one byte followed by width RGB triples, so a 60x90 thumbnail deflates 90 *
		// (1 + 180) = 16290 raw bytes.
		for (int y = 0; y < height; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < width; x++) {
				raw.write((color >> 16) & 0xFF);
				raw.write((color >> 8) & 0xFF);
				raw.write(color & 0xFF);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		byte[] header = new byte[13];
		putInt(header, 0, width);
		putInt(header, 4, height);
		header[8] = 8; // bits per channel
		header[9] = 2; // RGB
		chunk(out, "IHDR", header);
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >>> 24);
		b[at + 1] = (byte) (v >>> 16);
		b[at + 2] = (byte) (v >>> 8);
		b[at + 3] = (byte) v;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] length = new byte[4];
		putInt(length, 0, data.length);
		out.writeBytes(length);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		out.writeBytes(name);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		byte[] sum = new byte[4];
		putInt(sum, 0, (int) crc.getValue());
		out.writeBytes(sum);
	}

	/** An EPUB 2 of the book: its package, NCX and one chapter holding its description. */
	static byte[] epub(Book book) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// the mimetype entry comes first and is stored, not compressed
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry first = new ZipEntry("mimetype");
			// A stored entry needs its size and CRC set before putNextEntry, or ZipOutputStream
			// throws.
			first.setMethod(ZipEntry.STORED);
			first.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			first.setCrc(crc.getValue());
			zip.putNextEntry(first);
			zip.write(mimetype);
			zip.closeEntry();
			put(zip, "META-INF/container.xml", xml() + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", xml() + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:identifier id=\"uid\">urn:local:book:" + esc(book.id) + "</dc:identifier>"
					+ "<dc:title>" + esc(book.title) + "</dc:title><dc:creator>" + esc(book.author) + "</dc:creator>"
					+ "<dc:language>en</dc:language></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"ch1\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", xml() + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
					+ "<docTitle><text>" + esc(book.title) + "</text></docTitle><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>" + esc(book.title) + "</text></navLabel>"
					+ "<content src=\"ch1.xhtml\"/></navPoint></navMap></ncx>");
			// The chapter shows the title and the summary; the description appears only in the
			// complete entry.
			put(zip, "OEBPS/ch1.xhtml", xml() + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(book.title)
					+ "</title></head><body><h1>" + esc(book.title) + "</h1><p>" + esc(book.summary) + "</p></body></html>");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** A one-page PDF showing the book's title and author. */
	static byte[] pdf(Book book) {
		String text = (book.title + " - " + book.author).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		// Each xref line is exactly 20 bytes, and entry 0 heads the free list. The offsets and
		// /Length count chars, which equal bytes because ISO-8859-1 writes one byte per char.
		sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
