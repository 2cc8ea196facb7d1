/*
 * Posted runnable that calls toggleKeyboard on the memo when it runs.
 */
package com.calrovio.epub.reader.highlight;

/**
 * Runs shortly after adjustLayoutHeight moved the memo, and shows or hides the keyboard for it.
 */
class MemoLayoutRunnable implements Runnable {

	final HighLightMemo memo;

	MemoLayoutRunnable(final HighLightMemo highLightMemo) {
		this.memo = highLightMemo;
	}

	public void run() {
		memo.toggleKeyboard();
	}
}
