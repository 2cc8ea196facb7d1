/*
 * Reacts on the UI thread to the import task's lifecycle. It shows a cancellable dialog on STARTED
 * and closes dialogs on CANCELED or an error. On FINISHED it starts a BookImportThread over the
 * activity's items as dirScanTask, reporting to listHandler.
 */
package com.calrovio.epub.reader.file;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.task.TaskEvent;

class ConversionStateHandler extends Handler {

	final ExternalBookFileListActivity activity;
	
	ConversionStateHandler(ExternalBookFileListActivity activity){
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		TaskEvent evt = TaskEvent.values()[msg.what];
		switch(evt){
			case STARTED:activity.showDialog("", new ConversionCancelListener(this)); break;
			case CANCELED:
			case ERR_OCCURED:activity.dismissDialogs(); break;
			case FINISHED:	
				activity.dismissDialogs();

				activity.dirScanTask = new BookImportThread(activity.listHandler, activity.context, activity.items);
				activity.dirScanTask.start();
				break;
		}
	}
	
}
