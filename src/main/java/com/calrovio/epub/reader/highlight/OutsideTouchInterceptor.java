/*
 * Closes its owner's popup when a touch lands outside it. Returning false in both branches leaves
 * the popup's normal event handling in place.
 */
package com.calrovio.epub.reader.highlight;

import android.view.MotionEvent;
import android.view.View;

class OutsideTouchInterceptor implements View.OnTouchListener {
	
	final PopupWindowBase owner;
	
	OutsideTouchInterceptor(PopupWindowBase popupBase) {
		owner = popupBase;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			owner.popupWindow.dismiss();
			return false;
		}
		return false;
	}
}
