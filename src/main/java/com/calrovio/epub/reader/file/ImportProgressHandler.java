/*
 * Turns the book import thread's messages into UI updates on the activity. STARTED opens a
 * progress dialog, and UPDATED codes bring per-book counts, list refreshes and toasts. CANCELED or
 * FINISHED trigger cleanup, and ERR_OCCURED codes show error messages.
 */
package com.calrovio.epub.reader.file;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.task.TaskEvent;
import com.calrovio.epub.reader.util.Alerts;

class ImportProgressHandler extends Handler {

	final ExternalBookFileListActivity activity;
	
	ImportProgressHandler(ExternalBookFileListActivity activity){
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		TaskEvent evt = TaskEvent.values()[msg.what];
		
		switch(evt){
		case STARTED:
			activity.importedCountView.setText("(" + activity.importedCount + ")");
			String importingBooksMessage = activity.getString(R.string.import_book_list_msg_importing_book);
			activity.showProgress(importingBooksMessage, new ImportProgressCancelListener(this));
			break;
		case UPDATED:
			// 200: 가져오기 성공, 300: 가져오기 실패, 500: DRM 도서 포함
			if(msg.arg1 == 200){
				// A successful book moves from selected to imported: the selected and selectable
				// counts each drop by one, and the entry at arg2 is marked imported and unselected
				// so the adapter greys it out. Example: with 3 selected and 5 selectable, one
				// success gives 1 imported, 2 selected and 4 selectable.
				activity.importedCount++;
				String importedCountText = "(" + activity.importedCount + ")";

				activity.selectedCount--;
				activity.selectableCount--;
				activity.updateSelectionUi();

				activity.importedCountView.setText(importedCountText);

				BookFile item = (BookFile) activity.items.get( msg.arg2 );
				item.alreadyImported = 1;
				item.selectState = 0;
				activity.adapter.notifyDataSetChanged();
				
				String msgStr = activity.getString(R.string.import_book_list_msg_importing_book) + " " + importedCountText;
				activity.updateProgressMessage(msgStr);
			}
			else if(msg.arg1 == 300){
				BookFile item = (BookFile) activity.items.get( msg.arg2 );
				
				String msgStr = item.fileName + " " + activity.getString(R.string.import_book_list_msg_fail_to_import);
				
				Alerts.showLongText(activity.context, msgStr);
			}
			else if(msg.arg1 == 500){
				Alerts.showLongToast(activity.context, R.string.book_list_msg_not_support_drm);
			}
			
			break;
		case CANCELED:
		case FINISHED:
			// clearEpubDir on the earlier conversion task runs whether the import finished or was
			// cancelled.
			if(activity.importTask != null) activity.importTask.clearEpubDir();
			activity.dismissDialogs();
			break;
		case ERR_OCCURED:
			// 225: 저장 폴더 생성 실패, 301: 저장 공간 부족
			if(msg.arg1 == 225){
				// Details -1 and -2 both show the same permission message; any other detail just
				// closes the dialog.
				if(msg.arg2 == -1){
					Alerts.showInfo(activity.context, R.string.open_in_sdcard_no_permission);
				}
				else if(msg.arg2 == -2){
					Alerts.showInfo(activity.context, R.string.open_in_sdcard_no_permission);
				}
				activity.dismissDialogs();
			}
			else if(msg.arg1 == 301){
				// Fault 301 only replaces the progress text and leaves the dialog open.
				String msgStr = activity.getString(R.string.msg_insufficient_storage_freespace_for_importing_epub);
				activity.updateProgressMessage(msgStr);
			}
			break;
		}
	}
	
}
