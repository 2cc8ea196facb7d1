/*
 * Drives the step after the scan task. STARTED shows a cancellable dialog, and CANCELED or an
 * error closes dialogs. FINISHED chooses between asking for a text encoding and starting the
 * EpubConverter over the activity's items.
 */
package com.calrovio.epub.reader.file;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.task.TaskEvent;
import com.calrovio.epub.reader.txt.EpubConverter;
import com.calrovio.epub.reader.txt.TextFileEncodingSelectorActivity;

class ImportStateHandler extends Handler {

	final ExternalBookFileListActivity activity;
	
	ImportStateHandler(ExternalBookFileListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		TaskEvent evt = TaskEvent.values()[msg.what];
		switch(evt){
			case STARTED:activity.showDialog("", new ImportStateCancelListener(this)); break;
			case CANCELED:
			case ERR_OCCURED:activity.dismissDialogs(); break;
			case FINISHED:
				// FINISHED must carry an Integer in obj. A positive value hands the current items
				// to fileLoader and opens the encoding selector with request code 1111, while zero
				// or less starts the conversion directly.
				int result = (Integer) msg.obj;
				activity.dismissDialogs();
				
				if(result > 0){
					activity.fileLoader.replaceFileList(activity.items);
					
					Intent intent = new Intent(activity.context, TextFileEncodingSelectorActivity.class);
					activity.startActivityForResult(intent, 1111);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				}
				else{
					activity.importTask = new EpubConverter(activity.importHandler, activity.items);
					activity.importTask.start();
				}
			
				break;
		}
	}
	
}
