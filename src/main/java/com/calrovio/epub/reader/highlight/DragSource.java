/*
 * Sets out what a drop target must offer: enter, over, exit and drop callbacks, plus an acceptance
 * check that gates onDrop. It also asks for the geometry needed for hit-testing. Every callback
 * gets the same arguments: the view the drag started from, the local point, the grab offset, the
 * floating image and the caller's drag payload.
 */
package com.calrovio.epub.reader.highlight;

import android.graphics.Rect;

/**
 * A view registered with HighlightDragController.addTarget that the dragged object can hover over
 * and be dropped on. x and y are relative to this view; xOffset and yOffset are where the pointer
 * grabbed the dragged object.
 */
public interface DragSource {

	void onDragEnter(DropTarget source, int x, int y, int xOffset, int yOffset,
			DragObject dragObject, Object dragInfo);

	void onDragOver(DropTarget source, int x, int y, int xOffset, int yOffset,
			DragObject dragObject, Object dragInfo);

	void onDrop(DropTarget source, int x, int y, int xOffset, int yOffset,
			DragObject dragObject, Object dragInfo);

	void onDragExit(DropTarget source, int x, int y, int xOffset, int yOffset,
			DragObject dragObject, Object dragInfo);

	/**
	 * Whether a drop at x, y is taken; onDrop follows only when this returns true.
	 */
	boolean acceptDrop(DropTarget source, int x, int y, int xOffset, int yOffset,
			DragObject dragObject, Object dragInfo);

	/**
	 * The hit rectangle in the parent's coordinates, as View.getHitRect gives it.
	 */
	void getHitRect(Rect outRect);

	/**
	 * getHitRect, getLocationOnScreen, getLeft and getTop have the same signatures as View's
	 * public methods, so a View subclass that implements this interface gets them from View
	 * without writing them.
	 */
	void getLocationOnScreen(int[] location);

	int getLeft();

	int getTop();
}
