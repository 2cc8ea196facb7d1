/*
 * Web view client for the epub viewer popup that chooses where each requested resource comes from.
 * Requests are tried in this order: the book syncer for four fixed URLs in offline sync mode, then
 * a reflow stylesheet generated natively from preferences, device metrics and the selected font.
 * After that come files under the dummy directory when a non-default resource loader is
 * configured, and otherwise decrypted DRM content. Anything unmatched falls back to the WebView's
 * default loading. Page-finished events post 1001 to the popup handler, and link clicks close the
 * popup with the URL.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

final class PopupWebViewClient extends WebViewClient {

	final EPubViewerPopup popup;

	PopupWebViewClient(EPubViewerPopup popup) {
		this.popup = popup;
	}

	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Message 1001 makes PopupMessageHandler call sendInitMessage, so the popup's setup begins
		// only after the page has loaded.
		this.popup.handler.sendEmptyMessage(1001);
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (AppConfig2.syncEnabled
				&& (ReaderState.isNightMode || ReaderState.isBookmarkMode)
				&& ContentListenerHolder.getListener() != null) {
			ContentListenerHolder.getListener().onReceivedError(errorCode, description,
					failingUrl);
		} else {
			String message = this.popup.activityContext
					.getString(R.string.msg_epub_file_not_found);
			this.popup.webView.loadData("Sample epub viewer.<br>" + message,
					"text/html", "utf-8");
			Alerts.showErrorText(this.popup.activityContext, "11291413:"
					+ errorCode + "/" + message);
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = null;

		// Only the four URLs held in ReaderFlags are served from the book syncer, and only when
		// offline mode, sync and a syncer are all present. A null read falls through to the checks
		// below.
		if (AppConfig.offlineMode && (url.equals(ReaderFlags.urlScript) //
				|| url.equals(ReaderFlags.urlStyle) //
				|| url.equals(ReaderFlags.urlFont) //
				|| url.equals(ReaderFlags.urlImage)) //
				&& AppConfig2.syncEnabled
				&& SyncRegistry.bookSyncer != null) {

			byte[] mInputText = SyncRegistry.bookSyncer.readResource(url);

			if (mInputText != null) {
				response = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8",
						new ByteArrayInputStream(mInputText));
				if (response == null) {
					response = super.shouldInterceptRequest(view, url);
				}
				return response;

			}
		}

		// The default stylesheet name embeds cssVersion, which goes up after every generation, so
		// an older versioned name stops matching; the table stylesheet matches regardless of
		// version. For example, with cssVersion 4, "calrovioDefault__4__calrovioDefault.css" is
		// generated and cssVersion becomes 5.
		if (url.endsWith("calrovioDefault__" + ReaderFlags.cssVersion
				+ "__calrovioDefault.css")
				|| url.endsWith("calrovioDefaultTable.css")) {

			int deviceOrientationType = DeviceUtils
					.getOrientationBySize(this.popup.activityContext);
			double systemScreenSize = DeviceUtils
					.getScreenDiagonalInches(this.popup.activityContext);
			int bookBackground = PreferenceStore
					.getBookBackground(this.popup.activityContext);

			// Stays -1 unless a size applies. In sync night mode the value comes from the session
			// font sizes at ReaderGlobals.mIndex. Otherwise settings.fontSize is 1-based, so a
			// fontSize of 2 reads AppConfig2.fontSizes[1].
			int index = -1;
			if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
				if (ReaderGlobals.mIndex > -1) {
					index = ReaderSession.getPageSettings().fonts.fontSizes[ReaderGlobals.mIndex];
				}
			} else {
				if (this.popup.settings.fontSize > 0) {
					index = AppConfig2.fontSizes[this.popup.settings.fontSize - 1];
				}
			}

			// Both offsets stay 0 except on a tablet in landscape, where they are derived from the
			// web view's pageWidth.
			int externalMaxWith = 0;
			int externalMaxHeight = 0;
			if (ReaderUtil.isTabletLandscape(this.popup.activityContext)) {
				externalMaxWith = ReaderUtil.computeColumnOffset(this.popup.webView
						.pageWidth);
				externalMaxHeight = ReaderUtil
						.getPageOffsetStep(this.popup.webView.pageWidth);
			}

			FontFamily fontFamily = this.popup.fontManager.getEntry(this.popup.settings.fontType);
			// An unknown font type falls back to a default FontFamily, so the field reads below
			// have an object to work on.
			if (fontFamily == null) {
				fontFamily = new FontFamily();
			}
			// True when the chosen family loads from system fonts; the flag goes to the native
			// call along with the family's name and font paths.
			boolean flatFonts = (fontFamily.source == LoadType.SYSTEM);

			String css = this.popup.webView.jniLoadCssReflow(
					this.popup.settings.textAlign,
					this.popup.settings.epubFormat, index,
					this.popup.settings.lineHeight, 0,
					4, deviceOrientationType, systemScreenSize,
					bookBackground, this.popup.webView.pageWidth,
					this.popup.webView.pageHeight,
					externalMaxWith, externalMaxHeight, flatFonts,
					fontFamily.displayName, fontFamily.getFallbackFontFamily(),
					fontFamily.defaultPath,
					fontFamily.boldPath, fontFamily.italicPath,
					fontFamily.boldItalicPath);

			byte[] mInputText = null;
			try {
				// Java always supports UTF-8, so the catch is not expected to run.
				mInputText = css.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			response = new WebResourceResponse("text/css", "UTF-8",
					new ByteArrayInputStream(mInputText));
			ReaderFlags.cssVersion++;

		} else if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			// With a non-default loader, only URLs containing "CalrovioDummy_Dir" are read through
			// FileUtil.readCssOrAsset; other URLs, and reads that return null, use default
			// loading.
			if (url.indexOf("CalrovioDummy_Dir") < 0) {
				response = super.shouldInterceptRequest(view, url);
			} else {
				byte[] mInputText = FileUtil.readCssOrAsset(url,
						this.popup.settings.epubFormat);
				if (mInputText == null) {
					response = super.shouldInterceptRequest(view, url);
				} else {
					response = new WebResourceResponse(
							MimeTypes.mimeTypeOf(url), "UTF-8",
							new ByteArrayInputStream(mInputText));

					if (response == null) {
						response = super.shouldInterceptRequest(view, url);
					}
				}
			}
		} else {
			// With the default loader, only URLs for which getDrmFileType returns 2 go through
			// createDrmResourceResponse. A null response from it, and every other type, falls back
			// to default loading.
			if ((DrmUtil.getDrmFileType(this.popup.settings.epubFileName, url,
					this.popup.settings.drmVersion) == 2)) {
				response = DrmUtil.createDrmResourceResponse(
						this.popup.activityContext, url, this.popup.opfDir,
						this.popup.settings.epubFileName, this.popup.settings.drmId,
						this.popup.settings.drmVersion);
				if (response == null) {
					response = super.shouldInterceptRequest(view, url);
				}
			} else {
				response = super.shouldInterceptRequest(view, url);
			}
		}
		return response;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true keeps the popup from navigating; the URL goes to finishWithUrl instead.
		this.popup.finishWithUrl(url);
		return true;
	}

}
