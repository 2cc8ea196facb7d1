/*
 * Background thread that polls a flag on the view and posts a fixed message to its UI handler
 * every 500 ms while the flag stays true, up to maxRepeats checks.
 */
package com.calrovio.epub.reader.epub;

class MessageRepeatThread extends Thread {
	final ReflowWebView view;
	
	private final int MODE_FIRST = 0;
	private final int MODE_SECOND = 1;
	
	int mode = 0;
	int maxRepeats = 0;

	public MessageRepeatThread(ReflowWebView view, int mode, int maxRepeats) {
		this.view = view;
		this.mode = mode;
		this.maxRepeats = maxRepeats;
	}
	
	@Override
	public void run() {
		boolean loop = true;
	
		int iterations = 0;
		
		while ( loop ) {
			// Mode 0 polls textRectsPending and posts 2104; mode 1 polls dragHandlePending and
			// posts 2101.
			if ( this.mode == MODE_FIRST ) {
				loop = view.textRectsPending;
				if ( loop ) {
					view.uiHandler.sendEmptyMessage(2104);
				}
			} else if ( this.mode == MODE_SECOND ) {
				loop = view.dragHandlePending;
				if ( loop ) {
					view.uiHandler.sendEmptyMessage(2101);
				}
			}
			
			// With maxRepeats 3 and the flag held, three messages go out, separated by two 500 ms
			// sleeps.
			iterations++;
			if ( iterations >= this.maxRepeats ) {
				loop = false;
				break;
			}
			
			try { Thread.sleep(500); } catch ( InterruptedException e ) {}
		}
	}
}
