/*
 * Simulates a swipe on the page-curl view by feeding it a synthetic drag, from the right edge of
 * the screen to two thirds of its width. It returns at once on the first page. It then picks a
 * delegate readiness check and flag call by epubFormat and plays the drag only when ready. isBusy2
 * stays true while the MotionEvents are paced through curlView.handleTouch.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.util.DeviceUtils;

class SwipeLeftGestureTask implements Runnable {
	final ReflowWebView view;
	
	SwipeLeftGestureTask(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		if (view.checkAtFirstPage()) {
			return;
		}
		
		boolean flag = false;
		// Formats 2 and 3 use isLoaded and toggleFlag, other formats isReady and setFlag, the
		// reverse of SwipeRightGestureTask.
		if (view.pageState2.epubFormat == 3) {
			flag = view.webViewDelegate.isLoaded();
		} else if (view.pageState2.epubFormat == 2) {
			flag = view.webViewDelegate.isLoaded();
		} else {
			flag = view.webViewDelegate.isReady();
		}
		
		if (flag) {
			view.isBusy2 = true;
			view.touchLayout.setVisibility(View.INVISIBLE);
		}

		// The flag call runs even when the readiness check failed; only the animation is skipped.
		if (view.pageState2.epubFormat == 3) {
			view.webViewDelegate.toggleFlag(true);
		} else if (view.pageState2.epubFormat == 2) {
			view.webViewDelegate.toggleFlag(true);
		} else {
			view.webViewDelegate.setFlag(true);
		}

		if (flag) {	
			view.mediaManager.stopAll();
			if (view.curlView.getVisibility() != View.VISIBLE) {
				view.curlView.setVisibility(View.VISIBLE);
			}

			// A page count of 3 doubles the curl duration from 200 to 400.
			if (view.webViewDelegate.getPageCount() == 3 ) {
				view.curlView.duration = 400;	
			} else {
				view.curlView.duration = 200;
			}
			
			Point size = DeviceUtils.getScreenSize(view.context);
			
			float start = ( size.x * 2.0f ) / 3.0f;
			float end = size.x;
			// iter is the per-step time budget in ms. On a 1080-pixel screen the drag spans 360
			// px, (int)(360/3) = 120, so iter = 200/120 = 1 and the 121 moves take about 120 ms.
			int iter = 200 / (int) ((end-start) / 3.0f);
			
			// The same event object is reused for every MOVE and the final UP, centred vertically.
			final MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, end, size.y / 2, 0);
			
			view.curlView.handleTouch(null, event);
			event.setAction(MotionEvent.ACTION_MOVE);
			
			long last = 0;
			
			// drag from the right edge towards two thirds of the width, 3 pixels per step
			for ( float x = end; x >= start; x-=3 ) {
				long cur = System.currentTimeMillis();
				
				event.setLocation(x, size.y / 2);
				view.curlView.handleTouch(null, event);
				
				cur = System.currentTimeMillis();
				if (last != 0) {
					// Sleeps only the part of the budget the last step left unused; the first move
					// has no earlier timestamp, so it runs without a wait.
					long delay = iter - (cur-last);
					if ( delay < 0 ) delay = 0;
					
					try { Thread.sleep(delay); } catch ( InterruptedException e ) {}
				}
				last = System.currentTimeMillis();
			}
			
			event.setAction(MotionEvent.ACTION_UP);
			view.curlView.handleTouch(null, event);
			
			// isBusy2 is cleared only on the animated path, the only path that set it.
			view.isBusy2 = false;
		}
	}
}
