package com.calrovio.epub.reader.epub;

import android.view.Gravity;
import android.view.View;

import com.calrovio.epub.reader.app.R;

class PopupPositionTask implements Runnable {
	final MediaOverlayMenu menu;
	final int[] location;
	final View anchor;
	final int xOffset;
	final int screenHeight;

	PopupPositionTask(MediaOverlayMenu menu, int[] location, View anchor,
			int xOffset, int screenHeight) {
		this.menu = menu;
		this.location = location;
		this.anchor = anchor;
		this.xOffset = xOffset;
		this.screenHeight = screenHeight;
	}

	@Override
	public void run() {
		// x is the anchor's screen x, plus the anchor width, minus the menu width and
		// xOffset. Example: 400 + 100 - 300 - 50 = 150. y places the menu just below the anchor.
		int x = location[0] + anchor.getWidth()
				- menu.menuView.getMeasuredWidth() - xOffset;
		int y = location[1] + anchor.getHeight();

		// The popup is dismissed and shown again because a new animation style only takes effect
		// on the next show.
		menu.popupWindow.dismiss();
		menu.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
		menu.popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

		// Keep the popup inside the screen vertically
		if (y + menu.menuView.getMeasuredHeight() > screenHeight) {
			// Example: screenHeight 1000, menu 300, y 800 gives yLimit 700. A menu taller than the
			// screen is pinned at 0.
			int yLimit = screenHeight - menu.menuView.getMeasuredHeight();
			if (yLimit < 0)
				yLimit = 0;
			menu.popupWindow.update(x, yLimit, menu.menuView.getMeasuredWidth(),
					menu.menuView.getMeasuredHeight());
		}
	}
}
