/*
 * Turns an HTML file into a complete page for a web view. readText loads the file as UTF-8 from
 * assets or from storage. extractHead and extractBody cut the file's head contents and body
 * contents out by plain string search, without an HTML parser. buildPage wraps them in a new
 * document that has a generated title, language and theme style. A file that cannot be read gives
 * an empty source, and so a page with an empty body.
 */
package com.calrovio.epub.reader.html;

import android.content.Context;

import com.calrovio.epub.reader.model.BookInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Builds a complete HTML page for a web view from an HTML file: an asset when the path starts with
 * /android_asset, otherwise a file on storage. The body of the file is placed in a page whose
 * colours follow a background theme (1 white, 2 black, 3 sepia, the numbering of
 * PreferenceStore.getBookBackground), whose title is the book's title and whose language is the
 * book's language, or the device's when the book has none.
 */
public class HtmlTemplate {

	/**
	 * The prefix ends in a slash; readText adds a slash to the folder first, so "/android_asset"
	 * with no trailing slash still matches.
	 */
	private static final String ASSET_PREFIX = "/android_asset/";

	/**
	 * @param context    context whose assets are read
	 * @param path       folder of the file, "/android_asset/..." for the application's assets
	 * @param fileName   name of the HTML file in that folder
	 * @param book       the book the page belongs to (title and language)
	 * @param background background theme: 1 white, 2 black, 3 sepia; other values give white
	 * @return the page, with an empty body when the file cannot be read
	 */
	public static String buildPage(Context context, String path, String fileName, BookInfo book, int background) {
		String source;
		try {
			// Any IOException, such as a missing file, leaves source empty. extractBody("") then
			// returns "", so the body is empty.
			source = readText(context, path, fileName);
		} catch (IOException e) {
			source = "";
		}

		// A null or empty book language falls back to the device language, for example "en".
		String language = (book.language != null && !book.language.isEmpty())
				? book.language : Locale.getDefault().getLanguage();
		String title = (book.title != null) ? book.title : "";

		StringBuilder page = new StringBuilder();
		// The language and the title go into an attribute and into text, so they are escaped; the
		// file's head and body are copied without escaping.
		page.append("<!DOCTYPE html>\n<html lang=\"").append(escape(language)).append("\">\n<head>\n");
		page.append("<meta charset=\"utf-8\"/>\n");
		page.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n");
		page.append("<title>").append(escape(title)).append("</title>\n");
		page.append("<style>body { background-color: ").append(backgroundColor(background))
				.append("; color: ").append(textColor(background))
				.append("; } a { color: ").append(linkColor(background)).append("; }</style>\n");
		// The file's own head contents come after the generated style. Its rules therefore win
		// over the theme colours when their specificity is equal.
		page.append(extractHead(source));
		page.append("</head>\n<body>\n").append(extractBody(source)).append("\n</body>\n</html>\n");
		return page.toString();
	}

	private static String readText(Context context, String path, String fileName) throws IOException {
		String folder = path.endsWith("/") ? path : path + "/";
		InputStream in;
		if (folder.startsWith(ASSET_PREFIX)) {
			in = context.getAssets().open(folder.substring(ASSET_PREFIX.length()) + fileName);
		} else {
			in = new FileInputStream(new File(folder, fileName));
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// The bytes are always decoded as UTF-8, whatever charset the file declares.
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when read throws.
			in.close();
		}
	}

	/** The contents of the file's head element without its title, or "" when it has none. */
	private static String extractHead(String source) {
		// The tag search runs on a lower-cased copy, so "<HEAD>" matches too, and the indices
		// found are used to cut source.
		String lower = source.toLowerCase(Locale.ROOT);
		int start = lower.indexOf("<head");
		if (start < 0) {
			return "";
		}
		// When no '>' follows, indexOf gives -1 and start becomes 0, which the next check rejects.
		start = lower.indexOf('>', start) + 1;
		int end = lower.indexOf("</head>", start);
		if (start <= 0 || end < 0) {
			return "";
		}
		String head = source.substring(start, end);
		// (?is) makes the match ignore case and lets '.' cross line breaks. The non-greedy .*?
		// removes each title element on its own rather than everything from the first title to the
		// last.
		return head.replaceAll("(?is)<title>.*?</title>", "").trim() + "\n";
	}

	/** The contents of the file's body element, or the whole file when it has no body element. */
	private static String extractBody(String source) {
		String lower = source.toLowerCase(Locale.ROOT);
		int start = lower.indexOf("<body");
		if (start < 0) {
			return source;
		}
		start = lower.indexOf('>', start) + 1;
		// lastIndexOf takes the final closing tag, so a stray earlier "</body>" inside the content
		// does not cut the body short.
		int end = lower.lastIndexOf("</body>");
		if (start <= 0 || end < start) {
			// With no '>' after "<body", start is 0 and the whole file comes back. With no closing
			// tag, everything after the opening tag comes back.
			return source.substring(Math.max(start, 0));
		}
		return source.substring(start, end).trim();
	}

	private static String backgroundColor(int background) {
		switch (background) {
		case 2:
			return "#000000";
		case 3:
			return "#F4ECD8";
		default:
			return "#FFFFFF";
		}
	}

	private static String textColor(int background) {
		switch (background) {
		case 2:
			return "#E0E0E0";
		case 3:
			return "#5B4636";
		default:
			return "#212121";
		}
	}

	private static String linkColor(int background) {
		return (background == 2) ? "#8AB4F8" : "#1A5FB4";
	}

	private static String escape(String text) {
		// The ampersand is replaced first; otherwise the "&" in "&lt;" and the other entities
		// would be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
