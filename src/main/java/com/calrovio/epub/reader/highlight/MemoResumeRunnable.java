/*
 * Posted runnable that calls adjustLayoutHeight on the memo, placing it once it has been measured.
 */
package com.calrovio.epub.reader.highlight;

/**
 * Runs shortly after the memo popup's first onResume, once its layout has its sizes, and places the
 * memo next to the selection.
 */
class MemoResumeRunnable implements Runnable {

	final HighLightMemo memo;

	MemoResumeRunnable(final HighLightMemo highLightMemo) {
		this.memo = highLightMemo;
	}

	public void run() {
		memo.adjustLayoutHeight();
	}
}
