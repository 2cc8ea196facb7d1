/*
 * Loads one neighbouring page of a paged OPDS catalogue: load starts a daemon thread that
 * downloads the address in a navigation item, parses it as a feed, appends the items to the
 * caller's list and sends a result code. The worker field doubles as a busy flag: a successful
 * load keeps it set until the caller calls finish, while a failed load clears it itself.
 */
package com.calrovio.epub.opds.download;

import android.os.Handler;

import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.opds.LinkRel;
import com.calrovio.opds.feed.Feed;
import com.calrovio.opds.feed.FeedEntry;
import com.calrovio.opds.feed.FeedLink;
import com.calrovio.opds.feed.FeedLinkRef;
import com.calrovio.opds.types.RelType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads the page of a paged OPDS feed that a previous or next navigation item links to, on a
 * worker thread, and turns it into the items a catalogue list shows. One page loads at a time:
 * after a result has been applied, finish makes the loader ready for the next one.
 */
public class OpdsLoader {
	/** The previous page was loaded: its items, led by its own previous link if it has one. */
	public static final int PREVIOUS_LOADED = 1369;
	/** The next page was loaded: its items, followed by its own next link if it has one. */
	public static final int NEXT_LOADED = 9631;
	/** The page could not be fetched or is not a feed; nothing was added. */
	public static final int LOAD_FAILED = 0;

	/**
	 * Milliseconds for connecting and for each read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final Handler handler;
	private Thread worker = null;

	public OpdsLoader(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Fetches the page navItem links to and fills out with its items, then sends
	 * PREVIOUS_LOADED or NEXT_LOADED (by navItem's relation) to the handler; LOAD_FAILED when the
	 * page cannot be had. Does nothing while an earlier page is still loading or not yet finished.
	 */
	public synchronized void load(final ContentItem navItem, final ArrayList out) {
		// A call while busy is dropped silently; the caller gets no message for it.
		if (worker != null) {
			return;
		}
		worker = new Thread() {
			@Override
			public void run() {
				// Any relation other than PREVIOUS, including NEXT or an unset one, is loaded as a
				// next page.
				boolean previous = (navItem.linkRel == RelType.PREVIOUS);
				ArrayList items = null;
				try {
					items = readPage(navItem.body, previous);
				} catch (Exception e) {
					items = null;
				}
				if (items == null) {
					// Nothing to apply, so the loader is free again at once.
					finish();
					handler.sendEmptyMessage(LOAD_FAILED);
					return;
				}
				// out is filled on this worker thread before the message is sent, so the handler
				// sees the items once it handles the message.
				out.addAll(items);
				handler.sendEmptyMessage(previous ? PREVIOUS_LOADED : NEXT_LOADED);
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Marks the last result as applied, so the next load may start.
	 */
	public synchronized void finish() {
		worker = null;
	}

	/**
	 * The items of the feed at url: its entries, and a navigation item for the page further in the
	 * same direction (in front for previous, at the end for next). Null when the reply is no feed.
	 */
	private static ArrayList readPage(String url, boolean previous) throws Exception {
		// The reply is decoded as UTF-8 whatever charset the server states.
		FeedLink page = FeedLink.create(url, new String(fetch(url), "UTF-8"));
		if (!(page.content instanceof Feed)) {
			return null;
		}
		Feed feed = (Feed) page.content;
		ArrayList items = new ArrayList();
		// Example: a next page with two entries and a next link yields [entry, entry, nav]; as a
		// previous page with a previous link it yields [nav, entry, entry].
		if (previous) {
			ContentItem nav = makeNavItem(page.id, feed.getPreviousLink(), RelType.PREVIOUS);
			if (nav != null) {
				items.add(nav);
			}
		}
		for (Object entry : feed.entries) {
			items.add(new ContentItem(page.id, (FeedEntry) entry));
		}
		// An empty next page still returns an empty list, so NEXT_LOADED goes out with nothing
		// added.
		if (!previous) {
			ContentItem nav = makeNavItem(page.id, feed.getNextLink(), RelType.NEXT);
			if (nav != null) {
				items.add(nav);
			}
		}
		// An empty previous page has nothing to put in front of the list.
		return (previous && items.isEmpty()) ? null : items;
	}

	private static ContentItem makeNavItem(String base, FeedLinkRef link, LinkRel rel) {
		if (link == null || link.getHref().isEmpty()) {
			return null;
		}
		ContentItem item = new ContentItem(base, link.getHref(), link.getType(), rel);
		// An address that does not resolve leaves nothing to load.
		return item.body.isEmpty() ? null : item;
	}

	/**
	 * The body of an HTTP(S) GET of url. A reply other than 200 throws.
	 */
	static byte[] fetch(String url) throws IOException {
		// A non-HTTP address such as file: makes this cast throw ClassCastException, which load
		// treats like any other failure.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// HttpURLConnection follows redirects only within the same protocol, so an http-to-https
		// redirect ends here as a non-200 reply.
		conn.setInstanceFollowRedirects(true);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				return buffer.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			// The connection is released even when the status check or a read throws.
			conn.disconnect();
		}
	}
}
