package com.calrovio.epub.reader.custom;

import android.view.View;

/**
 * Told when a touch on a control (the brightness control) starts, moves and ends.
 */
public interface TouchStateListener {
	/**
	 * @param v the touched view
	 */
	public void onTouchStart(View v);

	/**
	 * @param v the touched view
	 * @param value the control's value after the move
	 */
	public void onTouchMove(View v, int value);

	/**
	 * @param v the released view
	 */
	public void onTouchEnd(View v);
}
