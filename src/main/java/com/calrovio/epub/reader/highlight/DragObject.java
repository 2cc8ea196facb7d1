/*
 * Draws a copied piece of a bitmap in a window of its own that floats above the page and follows
 * the pointer. It is built first, then shown with show. Each pointer move calls move, and remove
 * ends the drag. All three placement methods use the same registration offset, so the grabbed
 * point stays under the finger. The view is measured to the copy's exact size, so the window fits
 * the image.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The image that follows the pointer during a drag, shown in its own window above the page. The
 * point (registrationX, registrationY) of the image stays under the pointer.
 */
public class DragObject extends View {

	private final Bitmap bitmap;
	private final int registrationX;
	private final int registrationY;
	private final WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * Copies the part (left, top, width, height) of bitmap, so the caller may recycle bitmap as
	 * soon as this returns.
	 */
	public DragObject(Context context, Bitmap bitmap, int registrationX, int registrationY,
			int left, int top, int width, int height) {
		super(context);
		this.registrationX = registrationX;
		this.registrationY = registrationY;
		// The copy keeps the same scale: left 10, top 20, width 100, height 50 copies source
		// pixels 10 to 110 across and 20 to 70 down into a 100×50 bitmap.
		this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(this.bitmap).drawBitmap(bitmap, new Rect(left, top, left + width, top + height),
				new Rect(0, 0, width, height), null);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The window uses WRAP_CONTENT, so this size decides the window's size.
		setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	/**
	 * Adds the image as a sub-panel of the window of windowToken (the activity's window when the
	 * token is null), placed for the pointer at touchX, touchY on the screen.
	 */
	public void show(IBinder windowToken, int touchX, int touchY) {
		// With LEFT|TOP gravity, x and y count from the screen's top-left corner. A touch at
		// 300,500 with registration 40,30 puts the window at 260,470.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				touchX - registrationX, touchY - registrationY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.token = windowToken;
		lp.setTitle("DragObject");
		layoutParams = lp;
		windowManager.addView(this, lp);
	}

	/**
	 * Moves the shown image so that its registration point is at touchX, touchY on the screen.
	 */
	public void move(int touchX, int touchY) {
		// getParent is null before show and after remove, so move does nothing then and never
		// touches the unset layoutParams.
		if (getParent() != null) {
			WindowManager.LayoutParams lp = layoutParams;
			lp.x = touchX - registrationX;
			lp.y = touchY - registrationY;
			windowManager.updateViewLayout(this, lp);
		}
	}

	/**
	 * Takes the image off the screen and frees its bitmap.
	 */
	public void remove() {
		if (getParent() != null) {
			windowManager.removeView(this);
		}
		// The bitmap is recycled even when the view was never shown, so the object cannot be shown
		// again after remove.
		bitmap.recycle();
	}
}
