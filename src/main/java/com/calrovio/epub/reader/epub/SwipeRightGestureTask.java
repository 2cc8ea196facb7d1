/*
 * Simulates a swipe on the page-curl view by feeding it a synthetic drag, from the left edge of
 * the screen to one third of its width. It returns at once on the last page. It then picks a
 * delegate readiness check and flag call by epubFormat and plays the drag only when ready. isBusy2
 * stays true while the MotionEvents are paced through curlView.handleTouch.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.util.DeviceUtils;

class SwipeRightGestureTask implements Runnable {
	final ReflowWebView view;
	
	SwipeRightGestureTask(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		if (view.checkAtLastPage()) {
			return;
		}

		boolean flag = false;
		// Formats 2 and 3 use isReady and setFlag, other formats isLoaded and toggleFlag, the
		// reverse of SwipeLeftGestureTask.
		if (view.pageState2.epubFormat == 3) {
			flag = view.webViewDelegate.isReady();
		} else if (view.pageState2.epubFormat == 2) {
			flag = view.webViewDelegate.isReady();
		} else {
			flag = view.webViewDelegate.isLoaded();
		}

		if (flag) {
			view.isBusy2 = true;
			view.touchLayout.setVisibility(View.INVISIBLE);
		}

		// The flag call runs even when the readiness check failed; only the animation is skipped.
		if (view.pageState2.epubFormat == 3) {
			view.webViewDelegate.setFlag(true);
		} else if (view.pageState2.epubFormat == 2) {
			view.webViewDelegate.setFlag(true);
		} else {
			view.webViewDelegate.toggleFlag(true);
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
			
			float start = 0;
			float end = ( size.x * 1.0f ) / 3.0f;
			// iter is the per-step time budget in ms. On a 1080-pixel screen end is 360,
			// (int)(360/3) = 120, so iter = 200/120 = 1 and the moves at x = 0 to 357 take about
			// 120 ms.
			int iter = 200 / (int) (end / 3.0f);
			
			// The same event object is reused for every MOVE and the final UP, centred vertically.
			final MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start, size.y / 2, 0);
			
			view.curlView.handleTouch(null, event);
			event.setAction(MotionEvent.ACTION_MOVE);
			
			long last = 0;
			
			// drag from the left edge towards one third of the width, 3 pixels per step
			for ( float x = start; x < end; x+=3 ) {
				long cur = System.currentTimeMillis();
				
				event.setLocation(x, size.y / 2);
				view.curlView.handleTouch(null, event);
				
				cur = System.currentTimeMillis();
				if (last != 0) {
					// Sleeps only the unused part of the budget; the first move has no earlier
					// timestamp and is not delayed.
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
