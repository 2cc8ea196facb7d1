package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout.LayoutParams;

import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * Task for setting the height and position of a footnote popup
 *
 */

class FootnotePopupUpdater implements Runnable {

	final int yPosition;
	final FootnotePopup owner; 
	final int screenHeight;
	final int screenWidth;
	final int anchorRight;
	final int anchorLeft;
	final int anchorY;
	final int anchorBottom;
	
	
	FootnotePopupUpdater(FootnotePopup popup, int yPos, int sHeight, int sWidth, int right, int left, int y, int bottom) {
		owner = popup;
		yPosition = yPos;
		screenHeight = sHeight;
		screenWidth = sWidth;
		anchorRight = right;
		anchorLeft = left;
		anchorY = y;
		anchorBottom = bottom;
	}
	
	
	/**
	 * The height is yPosition clamped between 110 dp and 80% of the screen. With density 2 and a
	 * 1920 px screen, the range is 220 to 1536 px.
	 */
	@Override
	public void run() {
    	// adjust height of the footnote popup window based on the content height,
    	// between a minimum of 110dp and 80% of the screen height
    	int popupHeight = (int) (110.0f * DeviceUtils.getDensity((Context) owner.context));
    	int maxHeight = (int) (screenHeight * .8f);
    	if(yPosition >= maxHeight) {
    		popupHeight = maxHeight;
    	}
    	else if(yPosition >= popupHeight) {
    		popupHeight = yPosition;
        }
		
		LayoutParams layoutParams = (LayoutParams)owner.contentLayout.getLayoutParams();
        layoutParams.height = popupHeight;
        owner.contentLayout.setLayoutParams(layoutParams);
        
        int popupWidth = owner.contentLayout.getWidth();
        int popupX = 0;
        int popupY = 0;
        // The position changes only when the popup would overflow the right edge. It then tries
        // left of the referent, then below, then above, and finally the referent's right edge
        // below it, even if that still overflows.
        if((screenWidth - anchorRight) < popupWidth) {
        	// the popup would go off the right side of screen
	        if((anchorLeft - popupWidth) >= 0) {
	        	// room to the left of the anchor
	        	popupX = anchorLeft - popupWidth;
	        	popupY = anchorY;
	        	owner.popupWindow.update(popupX, popupY, popupWidth, popupHeight);
	        }
	        else if((screenHeight - anchorBottom) >= popupHeight) {
	        	// room below the anchor
	        	popupX = anchorLeft;
	        	popupY = anchorBottom;
	        	owner.popupWindow.update(popupX, popupY, popupWidth, popupHeight);
	        }
	        else if((anchorY) >= popupHeight) {
	        	// room above the anchor
	        	popupX = anchorLeft;
	        	popupY = anchorY - popupHeight;
	        	owner.popupWindow.update(popupX, popupY, popupWidth, popupHeight);
	        }
	        else {
	        	popupX = anchorRight;
	        	popupY = anchorBottom;
	        	owner.popupWindow.update(popupX, popupY, popupWidth, popupHeight);
	        }
        }
        
        // Revealed in every case, including when the position was left as shown.
        owner.popupView.setVisibility(View.VISIBLE);
	}
	
}
