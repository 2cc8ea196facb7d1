/*
 * Clears the activity's exitPending flag whenever it is run.
 */
package com.calrovio.epub.reader.file;

class ImportFlagResetter implements Runnable {

	final ExternalBookFileListActivity activity;
	
	ImportFlagResetter(ExternalBookFileListActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.exitPending = false;
	}
	
}
