/*
 * Stops every running background task of the file list activity on its own thread, then either
 * asks the UI to open a folder or closes the activity. While any task still runs, it polls every
 * 500 ms and sends code 1225 each round. busy stays true from construction until the end of run.
 */
package com.calrovio.epub.reader.file;

import android.os.Message;

import com.calrovio.epub.reader.app.R;

class ImportCloseThread extends Thread {

	final ExternalBookFileListActivity activity;
	
	// 1: 작업 중지 후 폴더 열기, 그 외: 화면 종료
	private int mode = 1;
	private int resultCode = 0;

	public ImportCloseThread(ExternalBookFileListActivity activity, int mode, int returnCode){
		this.activity = activity;
		
		this.mode = mode;
		this.resultCode = returnCode;

		activity.busy = true;
	}

	@Override
	public void run() {
		if(activity.scanTask != null && activity.scanTask.isRunning()) activity.scanTask.cancel();
		if(activity.importTask != null && activity.importTask.isRunning()) activity.importTask.cancel();
		if(activity.dirScanTask != null && activity.dirScanTask.isRunning()) activity.dirScanTask.cancel();

		while(
				(activity.scanTask != null && activity.scanTask.isRunning()) ||
						(activity.importTask != null && activity.importTask.isRunning()) ||
						(activity.dirScanTask != null && activity.dirScanTask.isRunning())
				) {
			activity.loadHandler.sendEmptyMessage(1225);
			try{Thread.sleep(500);} catch(InterruptedException e){}
		}

		if(mode == 1){
			Message message = activity.loadHandler.obtainMessage(400);
			// The return code travels in arg1 of message 400 for the receiver to open.
			message.arg1 = resultCode;
			activity.loadHandler.sendMessage(message);
		}
		else{
			activity.finish();
			activity.overridePendingTransition(0, R.anim.slide_out_right);
		}

		activity.busy = false;

		activity.dismissDialogs();
	}

}
