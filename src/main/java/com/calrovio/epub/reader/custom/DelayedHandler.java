package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A {@link android.os.Handler Handler} that enables posting messages
 * with a token.
 */
public class DelayedHandler extends Handler {
	
	/**
     * <p>Causes the Runnable r to be added to the message queue, to be run
     * after the specified amount of time elapses.
     * The runnable will be run on the thread to which this handler
     * is attached.</p>
     * 
     * <p>Works just like the normal {@link #postDelayed(Runnable, long) postDelayed()},
     * but allows you to associate the message to a token object.</p>
     *  
     * @param r The Runnable that will be executed.
     * @param token The token that identifies the message. (could be used to cancel
     * it later by using {@link Handler#removeCallbacks(Runnable, Object) removeCallbacks()}).
     * @param delayMillis The delay (in milliseconds) until the Runnable
     *        will be executed.
     *        
     * @return true if the Runnable was successfully placed in to the 
     *         message queue.  Returns false on failure, usually because the
     *         looper processing the message queue is exiting.  Note that a
     *         result of true does not mean the Runnable will be processed -- if
     *         the looper is quit before the delivery time of the message
     *         occurs then the message will be dropped.
     */
	public boolean postDelayedWithToken(Runnable r, Object token,
			long delayMillis) {
		// The delay is measured on the uptime clock, which does not advance during deep sleep, so
		// time asleep is not counted. The token lets removeCallbacks(r, token) cancel just this
		// posting.
		return postAtTime(r, token, SystemClock.uptimeMillis() + delayMillis);
	}
}
