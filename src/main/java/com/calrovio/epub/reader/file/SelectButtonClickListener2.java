/*
 * Forwards a select-button tap to the adapter's listener, passing the Integer row position stored
 * in the button's tag and 0.
 */
package com.calrovio.epub.reader.file;

import android.view.View;

class SelectButtonClickListener2 implements View.OnClickListener {

	final ExternalBookFileAdapter adapter;
	
	SelectButtonClickListener2(ExternalBookFileAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		adapter.listener.onItemChanged(v, position, 0);
	}
}
