/*
 * Cancels the import task when the user cancels its dialog, keeping the dialog on screen until the
 * task's handler reacts to the cancellation.
 */
package com.calrovio.epub.reader.file;

import android.app.Dialog;
import android.content.DialogInterface;

class ConversionCancelListener implements DialogInterface.OnCancelListener {

	final ConversionStateHandler handler;
	
	ConversionCancelListener(ConversionStateHandler handler){
		this.handler = handler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// 작업이 취소되는 동안 대화상자를 계속 보여준다
		((Dialog) dialog).show();
		handler.activity.importTask.cancel();
	}
	
}
