/*
 * Scrolls the activity's file list to a position and gives focus to the child view at that index
 * when one exists; ListUpdateHandler posts it to the list view, so it runs after the current
 * refresh.
 */
package com.calrovio.epub.reader.file;

import android.view.View;

class ListItemSelectRunnable implements Runnable {

	final ListUpdateHandler handler;	
	final int position;
	
	ListItemSelectRunnable(ListUpdateHandler handler, int position){
		this.handler = handler;
		this.position = position;
	}

	@Override
	public void run() {
		handler.activity.fileListView.setSelection(position);

		View child = handler.activity.fileListView.getChildAt(position);
		
		if(child != null) child.requestFocus();
	}
	
}
