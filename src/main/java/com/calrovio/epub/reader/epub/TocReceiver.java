/*
 * Broadcast receiver that keeps a TocList in step with reader broadcasts. Page and spine
 * pagination updates restart the list-loading task, pagination status hides the progress bar, a
 * finish action closes the list, and MathML pagination progress updates the selected entry.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.Alerts;

/**
 * Toc list broadcast receiver.
 * <p>
 * 목차 리스트 브로드캐스팅 핸들러.
 * 
 * 
 */
class TocReceiver extends BroadcastReceiver {

	final TocList toc;

	TocReceiver(TocList tocList) {
		this.toc = tocList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		action = intent.getAction();

		if (action.equals("page") || action.equals("spine_pagenation_completed")) {
			// A page or pagination update cancels the running load without interrupting it, then
			// starts a fresh one for the newest data.
			if (this.toc.pendingHandler != null) {
				this.toc.pendingHandler.cancel(false);
			}

			// The new task replaces pendingHandler, so the next update cancels this one.
			this.toc.pendingHandler = new ListLoadTask(this.toc);
			this.toc.pendingHandler.execute();
		} else if (action.equals("toc_finish")) {
			this.toc.cancelAndFinish();
		} else if (action.equals("pagenation_unnecessary")) {
			this.toc.paginationProgress.setVisibility(View.GONE);
		} else if (action.equals("pagenation_completed")) {
			this.toc.paginationProgress.setVisibility(View.GONE);
			// Only full completion shows the toast; the unnecessary case just hides progress.
			Alerts.showLongToast(this.toc.context, R.string.msg_pagination_completed);
		} else if (action.equals("pagenation_mathml_changed")) {
			int idx = this.toc.tocAdapter.getSelectedPosition();
			// With no selection (-1) the broadcast is ignored.
			if (idx == -1) {
				return;
			}
			// Missing counts default to 0; the selected entry is marked MathML with these counts
			// and the adapter is refreshed.
			int total = intent.getIntExtra("total", 0);
			int cur = intent.getIntExtra("current", 0);

			TocEntry entry = (TocEntry) this.toc.tocAdapter.getItem(idx);
			entry.completed = "MathML";
			entry.total = total;
			entry.current = cur;

			this.toc.tocAdapter.notifyDataSetChanged();
		}
	}
}
