/*
 * Handler that runs the reflow search steps on a SearchWebView. Message 150 loads the common
 * script and schedules message 100 after 20 ms, message 100 starts the native text search, and
 * message 102 moves to the next search. Steps 100 and 102 call markIdle instead when searchEnabled
 * is off.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.util.ReaderUtil;

/**
 * Reflow 모드 searching 처리용 Handler.
 * 
 */
class SearchHandler extends Handler {

	final SearchWebView searchView;

	SearchHandler(SearchWebView searchWebView) {
		this.searchView = searchWebView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 150:
			searchView.loadCommonScript(searchView.context);
			sendEmptyMessageDelayed(100, 20);
			break;
		case 100:
			// While currentIndex is negative this step does nothing, not even markIdle.
			if (searchView.currentIndex >= 0) {
				if (!searchView.searchEnabled) {
					searchView.markIdle();
				} else {
					searchView.webView.scrollTo(0, 0);

					if (!searchView.searchEnabled) {
						searchView.markIdle();
					} else {
						int arg2;
						// EPUB format 3 passes the view height to the search, other formats the
						// width; the query is URL-encoded before the call.
						if (searchView.searchOptions.epubFormat == 3) {
							arg2 = searchView.getWebViewHeight();
						} else {
							arg2 = searchView.getWebViewWidth();
						}

						searchView.jniCalrovioSearchText(searchView.webView,
								ReaderUtil.urlEncodeSafe(searchView.query), arg2, searchView.searchOptions.epubFormat);
					}
				}
			}

			break;
		case 102:
			// next search
			if (!searchView.searchEnabled) {
				searchView.markIdle();
			} else {
				searchView.searchNext();
			}
			break;
		default:
			break;
		}
	}

}
