/*
 * Cancels the book import thread held as dirScanTask when its progress dialog is cancelled; the
 * dialog closes later, when the progress handler sees CANCELED.
 */
package com.calrovio.epub.reader.file;

import android.app.Dialog;
import android.content.DialogInterface;

class ImportProgressCancelListener implements DialogInterface.OnCancelListener {

	final ImportProgressHandler handler;
	
	ImportProgressCancelListener(ImportProgressHandler handler){
		this.handler = handler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// 작업이 취소되는 동안 대화상자를 계속 보여준다
		((Dialog) dialog).show();
		handler.activity.dirScanTask.cancel();
	}
	
}
