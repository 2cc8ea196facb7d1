/*
 * Main-thread handler for status messages from the book download and import task. Each message's
 * what value is an ImportStatus ordinal. Each status becomes one action: a blocking OK dialog, a
 * progress message, or closing the owner's dialogs. TASK_FINISHED also opens the imported book.
 * The handler tracks whether a task is running, and DialogOkListener reads that to decide whether
 * to show the stopping message.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.opds.download.ImportStatus;
import com.calrovio.epub.reader.app.R;

class ImportMessageHandler extends Handler {

	final OpdsCatalogDetailedEntryView owner;
	/**
	 * Set by TASK_STARTED and cleared by TASK_FINISHED; DialogOkListener reads it.
	 */
	boolean taskStarted;
	/**
	 * True while an OK dialog from this handler is open; DialogOkListener clears it.
	 */
	boolean dialogShowing;

	ImportMessageHandler(OpdsCatalogDetailedEntryView owner) {
		super();
		this.taskStarted = false;
		this.dialogShowing = false;
		this.owner = owner;
	}

	private void showResourceMessage(int resourceId) {
		String msg = this.owner.getString(resourceId);
		showMessageDialog(msg);
	}

	private void showMessageDialog(String msg) {
		// The owner's open dialogs are closed first, so a progress dialog does not stay under the
		// message dialog.
		this.owner.dismissDialogs();
		this.dialogShowing = true;
		AlertDialog alertDialog = new android.app.AlertDialog.Builder(
				this.owner.context2).setTitle(
				this.owner.getString(R.string.app_full_name)).setMessage(msg)
				.setCancelable(false).setPositiveButton(
						this.owner.getString(R.string.label_ok),
						new DialogOkListener(this)).create();
		alertDialog.show();
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.what must be a valid ImportStatus ordinal, because it is used to index values().
		switch (ImportStatus.values()[msg.what]) {
		case TASK_STARTED:
			this.taskStarted = true;
			break;
		case INVALID_FILE_EXT:
			showResourceMessage(R.string.open_in_no_support_file_ext);
			break;
		case ALREADY_IMPORTED:
			showResourceMessage(R.string.open_in_already_imported);
			break;
		case SAVE_ATTACHED_FILE_FIRST:
			showResourceMessage(R.string.open_in_save_file);
			break;
		case DOWNLOAD_BOOK_STARTED:
			String startString = this.owner.getString(R.string.open_in_downloading) + "  ";
			this.owner.showOrUpdateProgress(startString);
			break;
		case DOWNLOAD_BOOK_FAILED:
			// For this status, msg.obj carries the error text itself, not a resource id.
			showMessageDialog((String) msg.obj);
			break;
		case DOWNLOADING_BOOK:
			// msg.obj holds the progress text, which is shown in brackets on its own line below
			// the downloading label.
			String progressMessage = this.owner.getString(R.string.open_in_downloading) + 
					"       \n[ " + (String) msg.obj + " ]";
			this.owner.showOrUpdateProgress(progressMessage);
			break;
		case DOWNLOAD_BOOK_FINISHED:
			this.owner.dismissDialogs();
			break;
		case IMPORT_BOOK_STARTED:
			String importString = this.owner.getString(R.string.open_in_importing);
			
			this.owner.showOrUpdateProgress(importString);
			break;
		case NO_SDCARD_PERMISSION:
			showResourceMessage(R.string.open_in_sdcard_no_permission);
			break;
		case MAKE_EPUB_PKG_FOLDER_FAILED:
			showResourceMessage(R.string.open_in_error_create_epub_pkg_folder);
			break;
		case UNZIP_FAILED:
			showResourceMessage(R.string.open_in_importing_error);
			break;
		case DRM_NOT_ALLOWED:
			showResourceMessage(R.string.book_list_msg_not_support_drm);
			break;
		case TASK_FINISHED:
			// Import finished, open the imported book
			this.owner.dismissDialogs();
			// msg.obj holds the path of the imported book, and an empty path means there is
			// nothing to open.
			String filePath = (String)msg.obj;

			if(!filePath.isEmpty()) {
				this.owner.pendingPath = filePath;
				this.owner.openBook(filePath);
			}
			// The flag is reset even when no book is opened, so a later OK press does not show the
			// stopping message.
			this.taskStarted = false;
			break;
		default:
			break;
		}
	}
}
