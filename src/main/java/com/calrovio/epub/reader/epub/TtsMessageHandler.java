/*
 * Steps the TTS web view through its setup after each page load. Message 323, from
 * TtsWebViewClient.onPageFinished, runs the first-run functions and SVG text extraction while
 * pageState is 1; 150 loads the common script; 100 initialises CalrovioTtsModule and asks for the
 * text infos. Whenever settingsSet and dataReady are both true, any step goes straight to
 * resetAndLoad(null).
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

class TtsMessageHandler extends Handler {

	final EPubTtsWebView webView;

	TtsMessageHandler(EPubTtsWebView webView) {
		this.webView = webView;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		// document read completed
		case 150:
			webView.loadCommonScript(webView.context);
			if (webView.settingsSet && webView.dataReady) {
				webView.resetAndLoad(null);
			} else {
				// If settings or data aren't both ready yet, the step is retried as message 100
				// after 20 ms.
				sendEmptyMessageDelayed(100, 20);
			}
			break;
		// data setting completed
		case 323:
			if (webView.pageState == 1) {
				if (webView.settingsSet && webView.dataReady) {
					webView.resetAndLoad(null);
				} else {
					webView.jniFirstRunFunctions(webView.webView);
					if (webView.hasSvg) {
						webView.jniSVGText(webView.webView);
					} else {
						// Without SVG, the next step is 150 straight away; with SVG, the page's
						// ret_svg_text_completed call posts 150 later.
						sendEmptyMessage(150);
					}
				}
			}
			break;
		// initialise the TTS module and request the text infos
		case 100:
			if (webView.settingsSet && webView.dataReady) {
				webView.resetAndLoad(null);
			} else {
				boolean s = webView.ttsActive;
				boolean isFixedLayout = webView.settings2.epubFormat == 3;
				// The module gets the TTS-active flag and the fixed-layout flag (epubFormat 3) as
				// 1 or 0, followed by two quoted lists of punctuation characters.
				webView.webView.loadUrl("javascript:CalrovioTtsModule.init(" + (s ? 1 : 0)
						+ ", " + (isFixedLayout?1:0)
						+ ", \". : ! ? , ;\", \"( [ < { 《 ‹ « < { [ 〔 【 〖 — –\");");
				webView.webView.loadUrl("javascript:CalrovioTtsModule.getTtsTextInfosInBody()");
			}
			break;
		default:
			break;
		}
	}

}
