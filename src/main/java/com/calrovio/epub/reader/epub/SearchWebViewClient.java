/*
 * WebViewClient for a SearchWebView that starts searching once a page loads and serves the page's
 * resources. When pageState is 1, onPageFinished sends message 150 on callbackHandler, or marks
 * the view idle if searching is off. shouldInterceptRequest follows the same DRM and
 * CalrovioDummy_Dir rules as the reflow client, using searchOptions. It has no XOR decoding,
 * synced resources or generated stylesheet.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;

import java.io.ByteArrayInputStream;

/**
 * Web client capable of handling retrieving resources for the search
 * view.
 * <p>
 * Search WebView의 자원을 핸들하는 WebView 클라이언트.
 * 
 */
final class SearchWebViewClient extends WebViewClient {

	final SearchWebView searchView;

	SearchWebViewClient(SearchWebView searchView) {
		this.searchView = searchView;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * begin searching
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Other pageState values end the load with no search step.
		if (searchView.pageState == 1) {
			if (!searchView.searchEnabled) {
				searchView.markIdle();
			} else {
				searchView.callbackHandler.sendEmptyMessage(150);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		WebResourceResponse response;

		// With currentIndex -1 it returns null, letting the WebView load every URL itself.
		if (searchView.currentIndex == -1) {
			response = null;
		} else {
			if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
				String drmVersion = searchView.searchOptions.drmVersion;
				// A drmVersion of "-1" skips DRM checks. Otherwise only DrmUtil type 2 files are
				// decrypted, and a null result falls back to normal loading.
				if (drmVersion.equals("-1")) {
					response = super.shouldInterceptRequest(view, url);
				} else {
					int type = DrmUtil.getDrmFileType(searchView.searchOptions.epubFileName, url, drmVersion);
					if (type == 2) {
						response = DrmUtil.createDrmResourceResponse(searchView.context, url, searchView.getSpineOpfDir(),
																		searchView.searchOptions.epubFileName,
																		searchView.searchOptions.drmId,
																		searchView.searchOptions.drmVersion);
						if (response == null) {
							response = super.shouldInterceptRequest(view, url);
						}
					} else {
						response = super.shouldInterceptRequest(view, url);
					}
				}
			} else {

				// For a non-default loader only CalrovioDummy_Dir URLs are read from bundled CSS
				// or assets by EPUB format; a null buffer, or any other URL, loads normally.
				if (url.indexOf("CalrovioDummy_Dir") < 0) {
					response = super.shouldInterceptRequest(view, url);
				} else {
					byte[] buffer = FileUtil.readCssOrAsset(url, searchView.searchOptions.epubFormat);
					if (buffer == null) {
						response = super.shouldInterceptRequest(view, url);
					} else {
						response = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8", new ByteArrayInputStream(buffer));
						if (response == null) {
							response = super.shouldInterceptRequest(view, url);
						}
					}
				}
			}
		}

		return response;
	}
}
