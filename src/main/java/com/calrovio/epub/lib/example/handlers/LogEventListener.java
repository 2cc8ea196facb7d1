/*
 * Turns the reader library's annotation and book-close notifications into debug log lines. Each
 * ObserverRegistry method builds one string from the fields of its argument and passes it to
 * Log.d; nothing is stored between calls.
 */
package com.calrovio.epub.lib.example.handlers;

import android.content.Context;
import android.util.Log;

import com.calrovio.epub.lib.callbacks.ObserverRegistry;
import com.calrovio.epub.lib.example.common.Constants;
import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;

/**
 * Logs every ObserverRegistry callback at debug level under Constants.tag, one bracketed line per
 * event. A null argument throws NullPointerException on the first field read. Search the logs by
 * label, not by method name: add* log creates, removeNoteObserver logs a bookmark delete, while
 * removeBookmarkObserver and removeHighlightObserver log updates, and the replace* methods log deletes.
 */
public class LogEventListener implements ObserverRegistry{

	private Context context = null;

	public LogEventListener(Context context) {
		this.context = context;
	}

	@Override
	public void addNoteObserver(RemoteNote bookmark) {
		// RemoteNote lines carry key, date, text and memo, in that order. String concatenation
		// prints a null field as "null" instead of throwing.
		String event =
				"onBookmarkCreate : [" + bookmark.key + "] [" + bookmark.date + "] [" + bookmark.text + "] [" + bookmark.memo + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void addBookmarkObserver(SyncBookmark highlight) {
		// SyncBookmark lines carry key, date, uuid, text and color. The update and delete lines
		// below use the same order, so the entries for one key line up when compared.
		String event =
				"onHighlightCreate : [" + highlight.key + "] [" + highlight.date + "] [" + highlight.uuid + "] [" + highlight.text + "] [" + highlight.color + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void addHighlightObserver(SyncHighlight memo) {
		// SyncHighlight lines put location between date and text and end with uuid and memo. The
		// update and delete lines use the same layout.
		String event =
				"onMemoCreate : [" + memo.key + "] [" + memo.date + "] [" + memo.location + "] [" + memo.text + "] [" + memo.uuid + "] [" + memo.memo + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void notifyObservers(String path) {
		// The path is logged as given. A null path prints as [null] and does not throw, unlike the
		// object callbacks, which read fields.
		String event =
				"onSyncBookClose : [" + path + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void removeNoteObserver(RemoteNote bookmark) {
		String event =
				"onBookmarkDelete : [" + bookmark.key + "] [" + bookmark.date + "] [" + bookmark.text + "] [" + bookmark.memo + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void removeBookmarkObserver(SyncBookmark highlight) {
		String event =
				"onHighlightUpdate : [" + highlight.key + "] [" + highlight.date + "] [" + highlight.uuid + "] [" + highlight.text + "] [" + highlight.color + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void removeHighlightObserver(SyncHighlight memo) {
		String event =
				"onMemoUpdate : [" + memo.key + "] [" + memo.date + "] [" + memo.location + "] [" + memo.text + "] [" + memo.uuid + "] [" + memo.memo + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void replaceBookmarkObserver(SyncBookmark highlight) {
		String event =
				"onHighlightDelete : [" + highlight.key + "] [" + highlight.date + "] [" + highlight.uuid + "] [" + highlight.text + "] [" + highlight.color + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void replaceHighlightObserver(SyncHighlight memo) {
		String event =
				"onMemoDelete : [" + memo.key + "] [" + memo.date + "] [" + memo.location + "] [" + memo.text + "] [" + memo.uuid + "] [" + memo.memo + "]";
		Log.d(Constants.tag, event);
	}
}
