package com.calrovio.epub.reader.highlight;

import android.view.View;

/**
 * The view a drag starts from (HighlightDragController.startDragView). It decides whether a drag
 * may start and learns where the dragged object was dropped.
 */
public interface DropTarget {

	/**
	 * Whether a drag may start from this view now.
	 */
	boolean canDrag();

	/**
	 * Called after a drop on target; success is false when target refused the drop.
	 */
	void onDropCompleted(View target, boolean success);
}
