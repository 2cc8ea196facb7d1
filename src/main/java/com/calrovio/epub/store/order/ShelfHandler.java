/*
 * Applies download results to shelf books; each message carries a ChapterRef whose index selects
 * the entry in shelf.books. Code 1 goes to onError, 4 marks the book downloaded and requests an
 * open-in update through messageHandler, 6 resets the book's flags to "N" and reloads the shelf,
 * and 2 and 225 are turned into 6. While shelf.downloadState is 1, codes 1, 2, 4 and 6 leave the
 * book entries untouched.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.BaseSettings;
import com.calrovio.epub.reader.model.ChapterRef;
import com.calrovio.epub.reader.util.Alerts;

class ShelfHandler extends Handler {

	final BookShelfMain shelf;

	ShelfHandler(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				if (shelf.downloadState != 1) {
					ChapterRef cr = (ChapterRef) msg.obj;
					shelf.onError(cr);
				}
				break;
				
			case 2:
				if (shelf.downloadState != 1) {
					ChapterRef cr = (ChapterRef) msg.obj;
					// Re-sent as 6 so both paths share one reset; downloadState is checked again
					// when 6 arrives.
					msg = obtainMessage(6);
					msg.obj = cr;
					sendMessage(msg);
				}
				break;
				
			case 6:
				// Cleared before the downloadState check, so the adapters leave downloading mode
				// even when the book stays unchanged.
				shelf.listAdapter.downloading = false;
				shelf.thumbAdapter.downloading = false;
				if (shelf.downloadState != 1) {
					ChapterRef cr = (ChapterRef) msg.obj;
					
					// cr.message must be non-null; an empty one only skips the toast.
					if (!cr.message.equals("")) {
						Alerts.showShortText(shelf.context, cr.message);
					}
					
					shelf.books.get(cr.index).downloaded = "N";
					shelf.books.get(cr.index).downloading = "N";
					shelf.books.get(cr.index).pending = "N";
					// keep the thumbnail adapter in step with the book item
					shelf.thumbAdapter.updateItemState(cr.index, "N", "N", "N");
					shelf.refreshAdapters(1);
					shelf.reloadBooks();
				}
				break;
				
			case 4:
				shelf.listAdapter.downloading = false;
				shelf.thumbAdapter.downloading = false;
				if (shelf.downloadState != 1) {
					ChapterRef cr = (ChapterRef) msg.obj;
					//change state to downloaded
					shelf.books.get(cr.index).downloaded = "Y";
					shelf.books.get(cr.index).downloading = "N";
					shelf.books.get(cr.index).pending = "N";
					// keep the thumbnail adapter in step with the book item
					shelf.thumbAdapter.updateItemState(cr.index, "Y", "N", "N");
					shelf.refreshAdapters(1);
					Alerts.showLongToast(shelf.context, 
							R.string.open_in_download_success);
					// request an open-in state update for the book
					Message m = shelf.messageHandler.obtainMessage(
							131211);
					BaseSettings ps = new BaseSettings();
					ps.status = 2;
					ps.bookId = shelf.books.get(cr.index).bookId;
					m.obj = ps;
					shelf.messageHandler.sendMessage(m);
				}
				break;
				
			case 225:
				if (msg.arg1 == -1) {
					Alerts.showToast(shelf.context,
							R.string.open_in_sdcard_no_permission);
				} else if (msg.arg1 == -2) {
					Alerts.showToast(shelf.context,
							R.string.open_in_error_create_epub_pkg_folder);
				}
				// Case 225 continues as 6 whatever arg1 is; arg1 only picks a toast, and values
				// other than -1 and -2 show none.
				Message next = obtainMessage(6);
				next.obj = (ChapterRef) msg.obj;
				sendMessage(next);
				break;
		}
	}
}
