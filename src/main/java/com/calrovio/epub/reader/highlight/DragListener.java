/*
 * Callback interface told when a drag begins, moves and ends.
 */
package com.calrovio.epub.reader.highlight;

public interface DragListener {
	void onDragStart(DropTarget target, Object data, int imageMode);

	void onDragMove();
	
	void onDragEnd();
}
