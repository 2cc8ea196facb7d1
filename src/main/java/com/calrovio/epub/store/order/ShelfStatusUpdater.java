/*
 * Sets up the shelf's startup state, but only when ensureLayout returns zero or less. The book
 * list is cleared and the adapters are refreshed. With no stored user books, a sync thread starts
 * and the permission notice is shown. Otherwise a BaseSettings message 131212 goes to the message
 * handler.
 */
package com.calrovio.epub.store.order;

import android.os.Message;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BaseSettings;
import com.calrovio.epub.reader.permission.PermissionNoticeDialog;

class ShelfStatusUpdater implements Runnable
{
	final BookShelfMain shelf;
	
	ShelfStatusUpdater(BookShelfMain shelf)
	{
		this.shelf = shelf;
	}
	
	public void run()
	{
		int result = shelf.ensureLayout();
		if (result <= 0)
		{
			shelf.clearBooks();
			shelf.refreshAdapters(2);
			
			if (PreferenceStore.getUserBooks(shelf.context) == 0)
			{
				shelf.startSyncThread();
				PermissionNoticeDialog.showNotice(shelf, null);
			}
			else
			{
				String scrollToID = PreferenceStore.getContinueBookId(shelf.context);

				// With no continue-book id, status 1 is sent and the notice is shown; otherwise
				// status 2 carries that id after the dialogs are dismissed.
				if (scrollToID.equals(""))
				{
					Message msg = shelf.messageHandler.obtainMessage(131212);
					BaseSettings init = new BaseSettings();
					init.status = 1;
					msg.obj = init;
					shelf.messageHandler.sendMessage(msg);
					
					PermissionNoticeDialog.showNotice(shelf, null);
				}
				else
				{
					shelf.dismissDialogs();
					
					shelf.refreshHandler.sendEmptyMessage(100);
					Message msg = shelf.messageHandler.obtainMessage(131212);
					BaseSettings init = new BaseSettings();
					init.status = 2;
					init.bookId = scrollToID;
					msg.obj = init;
					shelf.messageHandler.sendMessage(msg);
				}
			}
		}
	}
}
