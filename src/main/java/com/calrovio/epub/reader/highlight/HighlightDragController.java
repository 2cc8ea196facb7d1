/*
 * Runs a touch-driven drag of a view snapshot across registered DragSource views. startDragView
 * captures the view into a bitmap, and startDrag shows it as a DragObject shadow at the last
 * recorded down point and notifies the listener. onDragEvent then moves the shadow and sends
 * enter, over and exit calls to the DragSource under the finger. On ACTION_UP the topmost target
 * under the point gets the drop, and endDrag resets the shared state. onTouchEvent has to see an
 * ACTION_DOWN first, because that call refreshes the display metrics used for clamping and records
 * downX/downY, which startDrag uses to compute the grab offset.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

public class HighlightDragController {
	/**
	 * Passed in as imageMode; startDragView hides the source view (GONE) only for MODE_KEEP, and
	 * endDrag makes it visible again.
	 */
	public static int MODE_KEEP = 0;
	public static int MODE_HIDE = 1;
	
	private Context context;
	/**
	 * Set by startDrag and cleared only by endDrag; it gates onDragEvent and is what onTouchEvent
	 * returns.
	 */
	private boolean dragging;
	/**
	 * Clamped screen coordinates of the last ACTION_DOWN; startDrag shows the shadow there and
	 * derives the grab offset from them.
	 */
	private float downX;
	private float downY;
	/**
	 * Distance from the dragged view's screen origin to the touch point, passed unchanged to every
	 * DragSource callback.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Target the previous move was over; comparing it with the new hit decides between onDragOver
	 * and an exit/enter pair.
	 */
	private DragSource hoverTarget;
	private Rect hitRect = new Rect();
	/**
	 * Scratch array shared by findTargetAt, drop, onDragEvent and startDragView, so its contents
	 * only hold until the next of those calls.
	 */
	private final int[] location = new int[2];
	/**
	 * Filled only on ACTION_DOWN in onTouchEvent; onDragEvent clamps against whatever was last
	 * stored here.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private InputMethodManager inputMethodManager;

	private View rootView; 
	private Object dragData;
	private DropTarget dropTarget;

	private DragObject shadow;
	private DragListener listener;
	private IBinder windowToken;
	/**
	 * DragSource entries in the order they were added; findTargetAt searches from the end, so a
	 * later-added target wins where targets overlap.
	 */
	private ArrayList targets = new ArrayList();
	private View sourceView;

	public HighlightDragController(Context context) {
		this.context = context;
	}

	/**
	 * The result is kept in [min, max - 1], so max is exclusive: clamp(1080, 0, 1080) gives 1079
	 * and clamp(-5, 0, 1080) gives 0.
	 */
	private static int clamp(int x, int min, int max) {
		if (x < min) {
			return min;
		}
		if (x >= max) {
			return max - 1;
		}
		return x;
	}

	/**
	 * Clears focus and pressed state so they are not drawn, builds the drawing cache with a
	 * transparent background, copies it, and then restores the caching flag and background color.
	 * The copy is needed because destroyDrawingCache releases the cache bitmap.
	 */
	private Bitmap captureView(View v) {
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);
		
		// A cache built with a non-zero background color is thrown away so the rebuild uses the
		// transparent one.
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		
		if (cacheBitmap == null) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
		
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		
		return bitmap;
	}

	/**
	 * getHitRect is in parent coordinates, so the rect is shifted by the view's screen position
	 * minus its left/top to get screen coordinates. On a hit, dest is overwritten with the point
	 * relative to the target: target at screen (100,200) and touch at (130,250) give dest (30,50).
	 */
	private DragSource findTargetAt(int x, int y, int[] dest) {
		final Rect r = hitRect;
		final ArrayList targets = this.targets;
		final int count = targets.size();
		for (int i = count - 1; i >= 0; i--) {
			final DragSource target = ((DragSource) targets.get(i));
			target.getHitRect(r);
			
			target.getLocationOnScreen(dest);
			r.offset(dest[0] - target.getLeft(), dest[1] - target.getTop());
			if (r.contains(x, y)) {
				dest[0] = x - dest[0];
				dest[1] = y - dest[1];
				return target;
			}
		}
		return null;
	}

	/**
	 * Sends exit first, then asks acceptDrop; onDrop runs only if the drop is accepted, and
	 * dropTarget.onDropCompleted learns the outcome either way. Returns false when no target is
	 * under the point.
	 */
	private boolean drop(float x, float y) {
		final int[] location = this.location;
		final DragSource target = findTargetAt((int) x, (int) y, location);
		if (target != null) {
			target.onDragExit(dropTarget, location[0], location[1], (int) offsetX, (int) offsetY, shadow, dragData);
			if (target.acceptDrop(dropTarget, location[0], location[1], (int) offsetX, (int) offsetY, shadow, dragData)) {
				target.onDrop(dropTarget, location[0], location[1], (int) offsetX, (int) offsetY, shadow, dragData);
				dropTarget.onDropCompleted((View)target, true);
			} else {
				dropTarget.onDropCompleted((View) target, false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Acts only while dragging, so repeated calls are harmless; it restores the source view, tells
	 * the listener, and removes the shadow.
	 */
	private void endDrag() {
		if (dragging) {
			dragging = false;
			if (sourceView != null) {
				sourceView.setVisibility(View.VISIBLE);
			}

			if (listener != null) {
				listener.onDragEnd();
			}

			if (shadow != null) {
				shadow.remove();
				shadow = null;
			}
		}
	}

	private void updateDisplayMetrics() {
		WindowManager w = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = w.getDefaultDisplay();
		display.getMetrics(displayMetrics);
	}

	public void cancel() {
		endDrag();
	}
	
	/**
	 * Grab offset is down point minus view origin: a down at (150,400) on a view at (100,300)
	 * gives (50,100), and the shadow keeps that offset from the finger.
	 */
	public void startDrag(Bitmap b, int screenX, int screenY, int textureLeft,
			int textureTop, int textureWidth, int textureHeight,
			DropTarget target, Object data, int imageMode) {
		
		if (inputMethodManager == null) {
			inputMethodManager = 
					(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
		if (listener != null) {
			listener.onDragStart(target, data, imageMode);
		}

		final int dragRegionLeft = (int) downX - screenX;
		final int dragRegionTop = (int) downY - screenY;

		offsetX = downX - screenX;
		offsetY = downY - screenY;
		
		dragging = true;
		dropTarget = target;
		dragData = data;
		shadow = new DragObject(context, b, dragRegionLeft, dragRegionTop, textureLeft, textureTop, textureWidth, textureHeight);
		shadow.show(windowToken, (int) downX, (int) downY);
	}

	/**
	 * Does nothing unless target.canDrag() and the capture succeeds; any exception is swallowed,
	 * so a failed start leaves no drag running.
	 */
	public void startDragView(View v, DropTarget target, Object data, int imageMode) {
		// 保证故障安全
		try{
			if(target.canDrag()){
				sourceView = v;
				final Bitmap bmp = captureView(v);
				if (bmp != null) {
					final int[] loc = location;
					v.getLocationOnScreen(loc);
					
					startDrag(bmp, loc[0], loc[1], 0, 0,
							bmp.getWidth(), bmp.getHeight(), target, data, imageMode);
					bmp.recycle();
					if(imageMode == MODE_KEEP){
						v.setVisibility(View.GONE);
					}
				}
			}
		}catch(Exception e){}
	}

	public void setListener(DragListener listener) {
		this.listener = listener;
	}

	public void addTarget(DragSource target) {
		targets.add(target);
	}

	/**
	 * Every key is reported as consumed while a drag is running, whatever the event.
	 */
	public boolean consumeKey(KeyEvent event) {
		return dragging;
	}
	
	/**
	 * Returning dragging lets the caller know whether to keep routing touches here. Here both
	 * ACTION_UP and ACTION_CANCEL drop on the target under the point.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			updateDisplayMetrics();
		}

		final int screenX = clamp((int) event.getRawX(), 0,
				displayMetrics.widthPixels);
		final int screenY = clamp((int) event.getRawY(), 0,
				displayMetrics.heightPixels);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = screenX;
			downY = screenY;
			hoverTarget = null;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				drop(screenX, screenY);
			}
			endDrag();
			break;
		}
		return dragging;
	}

	public boolean dispatchMove(View v, int direction) {
		return rootView == null ? false : rootView.dispatchUnhandledMove(v,
				direction);
	}

	/**
	 * Returns false when no drag is running; otherwise every event is consumed.
	 */
	public boolean onDragEvent(MotionEvent ev) {
		if (!dragging) {
			return false;
		}

		final int action = ev.getAction();
		final int screenX = clamp((int) ev.getRawX(), 0,
				displayMetrics.widthPixels);
		final int screenY = clamp((int) ev.getRawY(), 0,
				displayMetrics.heightPixels);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = screenX;
			downY = screenY;
			break;
		case MotionEvent.ACTION_MOVE:
			listener.onDragMove();
			// The shadow follows the raw, unclamped position, while hit testing below uses the
			// clamped one.
			shadow.move((int) ev.getRawX(), (int) ev.getRawY());
			final int[] loc = location;
			final DragSource newTarget = findTargetAt(screenX, screenY, loc);
			if (newTarget != null) {
				if (hoverTarget == newTarget) {
					newTarget.onDragOver(dropTarget, loc[0], loc[1], (int) offsetX,
							(int) offsetY, shadow, dragData);
				} else {
					if (hoverTarget != null) {
						hoverTarget.onDragExit(dropTarget, loc[0], loc[1],
								(int) offsetX, (int) offsetY, shadow,
								dragData);
					}
					newTarget.onDragEnter(dropTarget, loc[0], loc[1], (int) offsetX,
							(int) offsetY, shadow, dragData);
				}
			} else if (hoverTarget != null) {
				hoverTarget.onDragExit(dropTarget, loc[0], loc[1], (int) offsetX,
						(int) offsetY, shadow, dragData);
			}
			hoverTarget = newTarget;
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				drop(screenX, screenY);
			}
			endDrag();
			break;
		// Unlike onTouchEvent, a cancel here ends the drag without dropping.
		case MotionEvent.ACTION_CANCEL:
			cancel();
		}
		return true;
	}
}
