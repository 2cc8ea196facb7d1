package com.calrovio.epub.reader.custom;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when a view
 * is dragged and dropped.
 */
public interface DragListener 
{
	/**
	 * Called when a view is dropped after a drag event.
	 * @param dropView The view that has been dropped
	 * @param dropIndex Index of the dropped view
	 * @param dragView The other view involved in the drop
	 * @param dragIndex Index of the other view
	 */
	public void onDrop(View dropView, int dropIndex, View dragView, int dragIndex);
	
	/**
	 * Called when a view starts being dragged.
	 * @param root Root view being dragged
	 */
	public void onStartDrag(View root);
	
	/**
	 * Called when a view is no longer being dragged.
	 * @param root The root view that was being dragged
	 */
	public void onStopDrag(View root);
}
