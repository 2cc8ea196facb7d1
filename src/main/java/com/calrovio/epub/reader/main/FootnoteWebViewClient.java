/*
 * Serves the resources a footnote WebView asks for and routes the links it follows.
 * shouldInterceptRequest picks one source per URL: sync files from the book syncer, a reflow
 * stylesheet built natively from the WebviewFootnoteMain's content settings, files read through
 * FileUtil under a non-default resource loader, or DRM-decoded responses. If none of these
 * applies, the WebView loads the URL itself. Web links open in an external viewer, file links
 * reload through the owner's page listener, and a finished page posts message 1000 to the owner's
 * handler. Load errors go to a registered content listener in sync mode, or otherwise show an
 * error page and an alert.
 */
package com.calrovio.epub.reader.main;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

final class FootnoteWebViewClient extends WebViewClient {
	final WebviewFootnoteMain footnoteMain;

	FootnoteWebViewClient(WebviewFootnoteMain a) {
		footnoteMain = a;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse res = null;
		// Sync URLs are served only when both flags are on and the syncer returns data. A null
		// result does not return early and drops through to the stylesheet and loader branches
		// below.
		if (AppConfig.serveSyncFiles && (url.equals(ReaderFlags.firstSyncUrl)
				|| url.equals(ReaderFlags.secondSyncUrl)
				|| url.equals(ReaderFlags.thirdSyncUrl) || url.equals(ReaderFlags.fourthSyncUrl))) {
			if (AppConfig2.syncEnabled) {
				if (SyncRegistry.bookSyncer != null) {
					byte[] data = SyncRegistry.bookSyncer.readResource(url);
					if (data != null) {
						res = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8",
								new ByteArrayInputStream(data));
						if (res == null) {
							res = super.shouldInterceptRequest(view, url);
						}
						return res;
					}
				}
			}
		}
		// The stylesheet URL embeds the current cssVersion, so only a request built with the
		// present counter value gets generated CSS. For example, with cssVersion 3 the URL must
		// end in __3__ followed by the fixed suffix.
		if (url.endsWith("calrovioDefault__" + ReaderFlags.cssVersion + "__calrovioDefault.css")) {
			int orientView = DeviceUtils.getOrientationBySize(footnoteMain.context);
			double diagonalSize = DeviceUtils.getScreenDiagonalInches(footnoteMain.context);

			int bg_color_index = PreferenceStore.getBookBackground(footnoteMain.context);
			// page_bg_index stays -1 when no index is available: in night sync mode when mIndex is
			// -1, and otherwise when fontSize is 0 or less. A fontSize of 1 picks pageBgColors[0].
			int page_bg_index = -1;
			if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
				if (ReaderGlobals.mIndex > -1)
					page_bg_index = ReaderSession.getPageSettings().fonts.fontSizes[ReaderGlobals.mIndex];
			} else {
				if (footnoteMain.contentInfo.fontSize > 0)
					page_bg_index = AppConfig2.pageBgColors[footnoteMain.contentInfo.fontSize - 1];
			}
			// Column offsets are computed only for tablets in landscape; other devices pass 0 for
			// both.
			int half = 0;
			int single = 0;
			if (ReaderUtil.isTabletLandscape(footnoteMain.context)) {
				half = ReaderUtil.computeColumnOffset(footnoteMain.viewWidth);
				single = ReaderUtil.getPageOffsetStep(footnoteMain.viewWidth);

			}
			int language = footnoteMain.contentInfo.fontType;
			// The page language decides the font. An unknown code counts as EN, and if the stored
			// fontType does not belong to that language, the language's minId is used instead, so
			// the font entry matches the page language.
			FontLangType langType = FontLangType.fromCode( footnoteMain.language);
			if (langType == FontLangType.UNKNOWN) {
				langType = FontLangType.EN;
			}
			if (langType != FontLangType.fromId(language)) {
				language = langType.minId;
			}
			FontFamily fontFamily = footnoteMain.fontManager.getEntry(language);
			// A missing font entry is replaced by a default FontFamily, so the native call still
			// gets its name and path fields.
			if (fontFamily == null)
				fontFamily = new FontFamily();
			boolean is_system = false;
			if (fontFamily.source == LoadType.SYSTEM) {
				is_system = true;
			}
			// The native call builds the whole stylesheet from alignment, format, colour index,
			// line height, screen geometry, column offsets and font paths.
			String m_css = footnoteMain.jniLoadCssReflow(footnoteMain.contentInfo.textAlign, footnoteMain.contentInfo.epubFormat, page_bg_index,
					footnoteMain.contentInfo.lineHeight, 0, 4, orientView, diagonalSize, bg_color_index, footnoteMain.viewWidth,
					footnoteMain.viewHeight, half, single, is_system, fontFamily.displayName,
					fontFamily.getFallbackFontFamily(), fontFamily.defaultPath, fontFamily.boldPath, fontFamily.italicPath, fontFamily.boldItalicPath);
			byte[] m_data = null;
			// UTF-8 is a charset every Java platform must support, so the catch does not run in
			// practice.
			try {
				m_data = m_css.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			// Advancing the counter means the next stylesheet request must carry the new version
			// to match this branch again; a URL with the old version falls to the branches below.
			ReaderFlags.cssVersion++;
			res = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(m_data));
		} else if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			// Only URLs that contain the "CalrovioDummy_Dir" marker are read from the content
			// directory; the WebView loads all others.
			if (url.indexOf("CalrovioDummy_Dir") < 0) {
				res = super.shouldInterceptRequest(view, url);
			} else {
				byte[] data = FileUtil.readCssOrAsset(url, footnoteMain.contentInfo.epubFormat);
				if (data == null)
					res = super.shouldInterceptRequest(view, url);
				else {
					res = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8",
							new ByteArrayInputStream(data));
					if (res == null) {
						res = super.shouldInterceptRequest(view, url);
					}
				}
			}
		} else {
			// A drmVersion of "-1" skips all DRM handling and lets the WebView load the URL
			// itself.
			if(footnoteMain.contentInfo.drmVersion.equals("-1"))
			{
				res = super.shouldInterceptRequest(view, url);
				return res;
			}

			// Only fileType 2 is decoded through DrmUtil. If decoding returns null, or the type is
			// anything else, the WebView loads the URL directly.
			int fileType = DrmUtil.getDrmFileType(footnoteMain.contentInfo.epubFileName, url, footnoteMain.contentInfo.drmVersion);
			if(fileType == 2)
			{
				res = DrmUtil.createDrmResourceResponse(footnoteMain.context, url, footnoteMain.bookPath, footnoteMain.contentInfo.epubFileName, footnoteMain.contentInfo.drmId, footnoteMain.contentInfo.drmVersion);
				if (res == null) {
					res = super.shouldInterceptRequest(view, url);
				}
			}
			else
			{
				res = super.shouldInterceptRequest(view, url);
			}
		}

		return res;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = true;
		// Scheme checks ignore case. FLAG_ACTIVITY_NEW_TASK lets the viewer start even when
		// hostContext is not an Activity.
		if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			Uri u = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, u);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			footnoteMain.hostContext.startActivity(i);
		} else if (url.toLowerCase().startsWith("file://")) {
			// File links are not loaded by this WebView. Returning true hands them to
			// pageListener, which loads the stored url.
			footnoteMain.pageListener.url = url;
			footnoteMain.pageListener.load();
		} else {
			result = super.shouldOverrideUrlLoading(view, url);
		}
		return result;
	}

	@Override
	public void onPageFinished(WebView view, final String url) {
		super.onPageFinished(view, url);
		// Message 1000 makes PageLoadHandler call scheduleRelayout(200) once the page has loaded.
		footnoteMain.handler.sendEmptyMessage(1000);
	}

	@Override
	public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Errors go to the content listener only in sync mode, with night or bookmark mode on and
		// a listener registered. Otherwise the WebView shows a short HTML error page and an alert
		// carrying the error code.
		if (AppConfig2.syncEnabled
				&& (ReaderState.isNightMode || ReaderState.isBookmarkMode)
				&& ContentListenerHolder.getListener() != null) {
			ContentListenerHolder.getListener().onReceivedError(errorCode, description, failingUrl);
		} else {
			String m = footnoteMain.context.getString(R.string.msg_epub_file_not_found);
			String content = "Inkleaf epub reader.<br>";
			content += m;
			footnoteMain.self.loadData(content, "text/html", "utf-8");

			Alerts.showErrorText(footnoteMain.context, "11291413:" + errorCode + "/" + m);
		}
	}
}
