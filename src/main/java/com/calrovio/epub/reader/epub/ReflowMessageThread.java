/*
 * Background thread that waits for a ReflowWebView to finish loading. It then stores pending page,
 * text and extra values on the view and posts a message to the view's UI handler, so the UI thread
 * applies them. action selects the message: 0, 1 or 2 give 4000, 4002 or 4003, and any other value
 * posts nothing.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

/**
 * Thread used to apply fields on the {@link ReflowWebView}.
 * <p>
 * UI에 적용할 필드값들을 설정하는 {@link ReflowWebView} 전용 스레드.
 * <p>
 * 쓰레드.
 */
class ReflowMessageThread extends Thread {

	final ReflowWebView webView;

	int action = 0;
	int arg1 = 0;
	int arg2 = 0;
	int page = 0;
	String text = "";
	String extra = "";

	public ReflowMessageThread(ReflowWebView webView, int action, int arg1, int arg2, int page, String text, String extra) {
		super();

		this.webView = webView;
		this.action = action;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.page = page;
		this.text = text;
		this.extra = extra;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// Any exception ends the thread silently, with no message posted.
		try {

			// web-view가 완전히 로딩될때까지 대기합니다.
			int n = 0;
			// Polls every 100 ms. n passes 40 on the 41st check, so after about 4 seconds of
			// not-ready the thread returns without posting; an interrupt only cuts one sleep
			// short.
			while (!webView.isPageReady) {
				n++;
				if (n > 40) {
					return;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			}

			// The pending fields are written before the message is queued. Action 0 sets only the
			// text, action 1 adds the page, and action 2 adds the extra.
			if (action == 0) {
				webView.pendingText = text;
				Message msg = webView.uiHandler.obtainMessage(4000);
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				webView.uiHandler.sendMessage(msg);
			} else if (action == 1) {
				webView.pendingPage = page;
				webView.pendingText = text;
				Message msg = webView.uiHandler.obtainMessage(4002);
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				webView.uiHandler.sendMessage(msg);
			} else if (action == 2) {
				webView.pendingPage = page;
				webView.pendingText = text;
				webView.pendingExtra = extra;

				Message msg = webView.uiHandler.obtainMessage(4003);
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				webView.uiHandler.sendMessage(msg);
			}
		} catch (Exception e) {

		}
	}

}
