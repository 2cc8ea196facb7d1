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
 * label, not by method name. addObserver* log creates. removeObserverN logs a bookmark delete,
 * while removeObserverO and removeObserverP log updates. replaceObserverO and replaceObserverP log
 * deletes.
 */
public class LogEventListener implements ObserverRegistry{

	private Context context = null;

	public LogEventListener(Context context) {
		this.context = context;
	}

	@Override
	public void addObserverN(RemoteNote bookmark) {
		String event =
				"onBookmarkCreate : [" + bookmark.id + "] [" + bookmark.bookId + "] [" + bookmark.location + "] [" + bookmark.title + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void addObserverO(SyncBookmark highlight) {
		String event =
				"onHighlightCreate : [" + highlight.id + "] [" + highlight.bookId + "] [" + highlight.location + "] [" + highlight.text + "] [" + highlight.color + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void addObserverP(SyncHighlight memo) {
		String event =
				"onMemoCreate : [" + memo.id + "] [" + memo.bookId + "] [" + memo.location + "] [" + memo.text + "] [" + memo.color + "] [" + memo.memo + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void notifyObservers(String path) {
		String event =
				"onSyncBookClose : [" + path + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void removeObserverN(RemoteNote bookmark) {
		String event =
				"onBookmarkDelete : [" + bookmark.id + "] [" + bookmark.bookId + "] [" + bookmark.location + "] [" + bookmark.title + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void removeObserverO(SyncBookmark highlight) {
		String event =
				"onHighlightUpdate : [" + highlight.id + "] [" + highlight.bookId + "] [" + highlight.location + "] [" + highlight.text + "] [" + highlight.color + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void removeObserverP(SyncHighlight memo) {
		String event =
				"onMemoUpdate : [" + memo.id + "] [" + memo.bookId + "] [" + memo.location + "] [" + memo.text + "] [" + memo.color + "] [" + memo.memo + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void replaceObserverO(SyncBookmark highlight) {
		String event =
				"onHighlightDelete : [" + highlight.id + "] [" + highlight.bookId + "] [" + highlight.location + "] [" + highlight.text + "] [" + highlight.color + "]";
		Log.d(Constants.tag, event);
	}

	@Override
	public void replaceObserverP(SyncHighlight memo) {
		String event =
				"onMemoDelete : [" + memo.id + "] [" + memo.bookId + "] [" + memo.location + "] [" + memo.text + "] [" + memo.color + "] [" + memo.memo + "]";
		Log.d(Constants.tag, event);
	}
}
