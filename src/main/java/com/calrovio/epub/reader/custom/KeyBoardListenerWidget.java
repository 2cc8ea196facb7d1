/*
 * Turns size changes and BACK presses into one "keyboard hidden" message. onSizeChanged compares
 * the layout height with the root view's height less statusBarHeight to decide whether a keyboard
 * is up. A change from up to down, or BACK released while up, sends a message with arg1 1 to the
 * KeyBoardHandler. The owner must set statusBarHeight for the comparison to use the real screen
 * height.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * A layout that watches the soft keyboard. When the keyboard goes away (the layout grows back to
 * the height of the screen less the status bar, or BACK closes it), popupCallbacks.onHide() is
 * called through a KeyBoardHandler.
 */
public class KeyBoardListenerWidget extends LinearLayout {

	PopupCallbacks popupCallbacks = null;
	public int statusBarHeight = 0;

	private final KeyBoardHandler handler = new KeyBoardHandler(this);
	private boolean keyboardShown = false;

	public KeyBoardListenerWidget(Context context) {
		super(context);
	}

	public KeyBoardListenerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardListener(PopupCallbacks callbacks) {
		this.popupCallbacks = callbacks;
	}

	private void notifyHidden() {
		if (popupCallbacks == null) {
			return;
		}
		// Going through the handler runs the notice later, after the current layout pass or key
		// dispatch, not inside it.
		Message msg = handler.obtainMessage();
		msg.arg1 = 1;
		handler.sendMessage(msg);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int screenHeight = getRootView().getHeight() - statusBarHeight;
		// A keyboard takes more than a quarter of the screen.
		boolean shown = screenHeight > 0 && (screenHeight - h) > screenHeight / 4;
		if (keyboardShown && !shown) {
			notifyHidden();
		}
		keyboardShown = shown;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (keyboardShown && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// Clearing the flag first means the layout growing back afterwards does not send a
			// second notice.
			keyboardShown = false;
			notifyHidden();
		}
		// The key still goes on to normal dispatch.
		return super.dispatchKeyEventPreIme(event);
	}
}
