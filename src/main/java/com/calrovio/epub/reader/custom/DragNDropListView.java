/*
 * Reorders list rows by touch. A gesture that starts on the edit row and moves vertically past the
 * touch slop makes startDrag snapshot that row into a bitmap. From then on this view consumes
 * every event: moveDrag follows the finger, scrolls near the edges and reports each position
 * change to the SizeListener. Meanwhile layoutChildren hides the row under the finger and
 * dispatchDraw paints the snapshot over the list. stopDrag runs on up or cancel, or when edit mode
 * is turned off; it notifies the DragListener and frees the bitmap. The adapter's data is moved
 * only by the listener, because this view only reports positions.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging while it is in edit mode.
 * Only the row chosen with setEditMode can be dragged. While it moves, every
 * change of its position is reported to the drop listener (from, to), which
 * moves the item in the adapter's data; the drag listener hears the start,
 * the drop and the end of the drag.
 */
public class DragNDropListView extends ListView 
{
	/**
	 * Both listeners may stay null; every call to them is guarded.
	 */
	private DragListener dragListener = null;
	private SizeListener dropListener = null;

	private boolean editMode = false;
	/** The row that may be dragged (the selected row of edit mode). */
	private int editPosition = -1;
	/** Set once a drag has moved a row; cleared when edit mode ends. */
	private boolean reordered = false;

	private boolean dragging = false;
	/** Current position of the dragged item. */
	private int dragPosition = -1;
	/**
	 * Adapter position and y of the last ACTION_DOWN. A drag can only start from the row found
	 * here.
	 */
	private int downPosition = INVALID_POSITION;
	private int downY = 0;
	/**
	 * How far, in pixels, the finger must move vertically before a drag starts, so that taps and
	 * small jitter still reach the list.
	 */
	private final int touchSlop;

	/** Image of the dragged row, drawn under the finger while it is visible. */
	private ImageView floatView = null;
	private Bitmap floatBitmap = null;
	private int floatTop = 0;
	/**
	 * Distance from the row's top to the finger when the drag began, kept so the snapshot stays
	 * under the same spot of the finger.
	 */
	private int touchOffsetY = 0;
	private final Paint floatPaint = new Paint();

	public DragNDropListView(Context context) 
	{
		this(context, null);
	}

	public DragNDropListView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Alpha 200 out of 255 makes the snapshot slightly see-through.
		floatPaint.setAlpha(200);
	}

	public void setListItemDragListener(DragListener listener) 
	{
		dragListener = listener;
	}

	public void setListItemDropListener(SizeListener listener) 
	{
		dropListener = listener;
	}

	/**
	 * Turns edit mode on with the given row as the draggable one, or off.
	 * Leaving edit mode ends a running drag and forgets earlier moves.
	 */
	public void setEditMode(boolean enabled, int position) 
	{
		editMode = enabled;
		editPosition = position;
		if (!enabled) 
		{
			// A running drag is ended here, so the listener is told and the bitmap is freed before
			// edit mode goes away.
			if (dragging) stopDrag();
			reordered = false;
		}
	}

	/** True when a row has been moved since edit mode began. */
	public boolean isReordered() 
	{
		return reordered;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		// During a drag every event is consumed; the list's own scrolling and clicks never see
		// them.
		if (dragging) 
		{
			switch (ev.getActionMasked()) 
			{
			case MotionEvent.ACTION_MOVE:
				moveDrag(x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
			default:
				break;
			}
			return true;
		}

		switch (ev.getActionMasked()) 
		{
		case MotionEvent.ACTION_DOWN:
			// pointToPosition returns INVALID_POSITION for a point between or past the rows, and
			// that blocks a drag for this gesture.
			downPosition = pointToPosition(x, y);
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// With a slop of 8 px and a down at y 100, a move to 105 stays a normal scroll, while
			// a move to 109 starts the drag.
			if (editMode && downPosition != INVALID_POSITION && downPosition == editPosition
					&& Math.abs(y - downY) > touchSlop && startDrag(downPosition, y)) 
			{
				// The list's own scrolling and long-press detection are cancelled for this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				// This move is not passed on, so the list does not scroll by it.
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean startDrag(int position, int y) 
	{
		// getChildAt takes a child index, so the first visible position is subtracted. For
		// example, position 12 with 10 first visible is child 2.
		View row = getChildAt(position - getFirstVisiblePosition());
		// A row that is off screen or not laid out yet cannot be drawn. The gesture then carries
		// on as a normal list scroll.
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) return false;

		// The bitmap uses four bytes per pixel at the row's size and is held until stopDrag
		// recycles it.
		floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		// The row is captured as it is now, before layoutChildren hides it.
		row.draw(new Canvas(floatBitmap));
		floatView = new ImageView(getContext());
		floatView.setImageBitmap(floatBitmap);
		floatView.setVisibility(View.VISIBLE);
		touchOffsetY = y - row.getTop();
		floatTop = row.getTop();

		dragPosition = position;
		dragging = true;
		if (dragListener != null) dragListener.onStartDrag(row);
		// Redraws so dispatchDraw paints the snapshot at once.
		invalidate();
		return true;
	}

	private void moveDrag(int x, int y) 
	{
		// The finger offset is kept: a finger at y 300 with an offset of 20 puts the snapshot's
		// top at 280.
		floatTop = y - touchOffsetY;

		// Near the top or bottom edge the list scrolls so the row can travel further.
		int edge = getHeight() / 8;
		// For a list 800 px tall, edge is 100. A finger above y 100 scrolls up 50 px over 50 ms,
		// and a finger below y 700 scrolls down. This repeats on every move event.
		if (y < edge) smoothScrollBy(-edge / 2, 50);
		else if (y > getHeight() - edge) smoothScrollBy(edge / 2, 50);

		// Hit-testing at the horizontal middle means only the finger's height decides the target
		// row.
		int target = pointToPosition(getWidth() / 2, y);
		if (target != INVALID_POSITION && target != dragPosition) 
		{
			// The listener receives the old and new positions, which may be more than one row
			// apart if the finger jumps. The data must move the same way for the hidden row to
			// stay on the dragged item.
			if (dropListener != null) dropListener.onSizeChanged(dragPosition, target);
			dragPosition = target;
			// editPosition follows the item, so after the drop the same item stays the draggable
			// row.
			editPosition = target;
			reordered = true;
		}
		invalidate();
	}

	private void stopDrag() 
	{
		// dragging is cleared first, so the layout requested below shows every row again.
		dragging = false;
		View row = getChildAt(dragPosition - getFirstVisiblePosition());
		// A row scrolled out of sight has no view; the floating image stands in for it.
		if (row == null) row = floatView;
		if (dragListener != null) 
		{
			// onDrop receives the final position as both positions, along with the snapshot view.
			// onStopDrag follows it.
			dragListener.onDrop(row, dragPosition, floatView, dragPosition);
			dragListener.onStopDrag(row);
		}
		floatView = null;
		if (floatBitmap != null) 
		{
			// recycle frees the pixels; dispatchDraw checks for null, so nothing draws the
			// snapshot afterwards.
			floatBitmap.recycle();
			floatBitmap = null;
		}
		// The new layout runs layoutChildren, which makes the hidden row visible again.
		requestLayout();
		invalidate();
	}

	/**
	 * While dragging, the row that holds the dragged item stays hidden behind the floating image;
	 * every other row, and every row once the drag is over, is shown (row views are recycled).
	 */
	@Override
	protected void layoutChildren() 
	{
		// The parent lays out first, so the children exist before their visibility is set.
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) 
		{
			// first + i turns the child index back into an adapter position.
			getChildAt(i).setVisibility((dragging && first + i == dragPosition) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		super.dispatchDraw(canvas);
		if (dragging && floatBitmap != null && floatView != null && floatView.getVisibility() == View.VISIBLE) 
		{
			// The snapshot is drawn at x 0 after the children, so it sits on top and moves only
			// vertically.
			canvas.drawBitmap(floatBitmap, 0, floatTop, floatPaint);
		}
	}
}
