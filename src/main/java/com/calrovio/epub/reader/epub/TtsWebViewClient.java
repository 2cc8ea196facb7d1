/*
 * Supplies resources to the TTS web view. URLs the delegate reports as known are read through
 * FileUtil's DRM reader and XOR-decoded with the book's drmId, ahead of every other branch. Other
 * URLs go through the same offline-sync, generated-stylesheet, dummy-directory and DRM branches as
 * the popup client. Here the stylesheet is keyed to the page index, and the font is chosen to
 * match the content language. In sync night mode, dummy-directory files are looked up in the book
 * syncer first. Page-finished events post 323 to start TtsMessageHandler's setup sequence.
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
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.util.XorKeyCodec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

final class TtsWebViewClient extends WebViewClient {

	final EPubTtsWebView webView;

	TtsWebViewClient(EPubTtsWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onPageFinished(WebView appView, String url) {
		super.onPageFinished(appView, url);
		// Message 323 starts TtsMessageHandler's per-page setup.
		this.webView.handler.sendEmptyMessage(323);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = null;
		if (this.webView.webViewDelegate.hasResource(url)) {
			// The book's drmId doubles as the XOR key applied after the read.
			String xorKey = this.webView.settings2.drmId;
			String decPath = FileUtil.resolveSdcardPath(this.webView.context, url,
					this.webView.settings2.filePath);
			// Strips the filePath prefix so the DRM reader gets a path relative to the book root;
			// for example, with filePath "/books/a", "/books/a/OEBPS/p1.xhtml" becomes
			// "OEBPS/p1.xhtml".
			decPath = decPath.replace(this.webView.settings2.filePath + "/", "");

			byte[] mInputText = FileUtil.readDrmFileBytes(this.webView.settings2.filePath, decPath,
					this.webView.settings2.epubFileName, this.webView.settings2.drmId,
					this.webView.settings2.drmVersion, this.webView.context);
			// decode the file content with the book's xor key
			mInputText = XorKeyCodec.xorWithKey(mInputText, xorKey);

			response = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8",
					new ByteArrayInputStream(mInputText));

		} else {
			// Only the four ReaderFlags URLs are served from the book syncer, and only when
			// offline mode, sync and a syncer are present; a null read falls through to the
			// stylesheet check.
			if (AppConfig.offlineMode
					&& (url.equals(ReaderFlags.urlScript)
							|| url.equals(ReaderFlags.urlStyle)
							|| url.equals(ReaderFlags.urlFont) || url.equals(ReaderFlags.urlImage))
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
			// The stylesheet name is matched against this view's pageIndex and no version counter
			// changes, so only the current page's name triggers generation.
			if (url.endsWith("calrovioDefault__" + this.webView.pageIndex
					+ "__calrovioDefault.css")) {
				int pageConfig = PreferenceStore.getPageConfig(this.webView.context);
				int deviceOrientationType = DeviceUtils.getOrientationBySize(this.webView.context);
				double systemScreenSize = DeviceUtils
						.getScreenDiagonalInches(this.webView.context);
				int bookBackground = PreferenceStore.getBookBackground(this.webView.context);
				// Holds the font size value: -1 unless one applies. In sync night mode it comes
				// from the session font sizes at ReaderGlobals.mIndex. Otherwise fontSize is
				// 1-based, so a fontSize of 3 reads AppConfig2.fontSizes[2].
				int leftRight = -1;

				if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
					if (ReaderGlobals.mIndex > -1)
						leftRight = ReaderSession.getPageSettings().fonts.fontSizes[ReaderGlobals.mIndex];
				} else {
					if (this.webView.settings2.fontSize > 0)
						leftRight = AppConfig2.fontSizes[this.webView.settings2.fontSize - 1];
				}

				int divLeft = 0;
				int divRight = 0;
				// Both offsets stay 0 except on a tablet in landscape, where they are derived from
				// htmlUnitWidth.
				if (ReaderUtil.isTabletLandscape(this.webView.context)) {
					divLeft = ReaderUtil.computeColumnOffset(this.webView.htmlUnitWidth);
					divRight = ReaderUtil.getPageOffsetStep(this.webView.htmlUnitWidth);
				}

				int fontLangId = this.webView.settings2.fontType;
				// An unrecognized language code is treated as EN.
				FontLangType lang = FontLangType.fromCode(this.webView.language);
				if (lang == FontLangType.UNKNOWN) {
					lang = FontLangType.EN;
				}

				FontLangType langById = FontLangType.fromId(fontLangId);
				// If the stored fontType belongs to a different language than the content, the
				// language's minId is used instead, so the family always matches the text's
				// language.
				if (lang != langById) {
					fontLangId = lang.minId;
				}

				FontFamily fontFamily = this.webView.fontManager.getEntry(fontLangId);
				// A missing entry falls back to a default FontFamily, so the field reads below
				// have an object to work on.
				if (fontFamily == null) {
					fontFamily = new FontFamily();
				}

				boolean flatFonts = (fontFamily.source == LoadType.SYSTEM);
				String css = this.webView.jniLoadCssReflow(
						this.webView.settings2.textAlign, this.webView.settings2.epubFormat,
						leftRight, this.webView.settings2.lineHeight, 0, pageConfig,
						deviceOrientationType, systemScreenSize, bookBackground,
						this.webView.htmlUnitWidth, this.webView.htmlUnitHeight,
						divLeft, divRight, flatFonts, fontFamily.displayName,
						fontFamily.getFallbackFontFamily(), fontFamily.defaultPath,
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
			} else {
				if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
					// Only URLs containing "CalrovioDummy_Dir" get custom handling; all others use
					// default loading.
					if (url.indexOf("CalrovioDummy_Dir") < 0) {
						response = super.shouldInterceptRequest(view, url);
					} else {
						boolean isNightMode = AppConfig2.syncEnabled
								&& ReaderState.isNightMode;

						byte[] mInputText = null;

						// In sync night mode with a syncer, the file is looked up first by book id
						// and file name. If that yields nothing, FileUtil.readCssOrAsset is tried
						// next, and default loading is the last resort.
						if (isNightMode && SyncRegistry.bookSyncer != null) {
							File file = new File(url);
							String bookId = this.webView.settings2.bookId;
							String savedUrl = file.getName();
							mInputText = SyncRegistry.bookSyncer.readResourceInDir(bookId,
									savedUrl);
						}
						if (mInputText==null)
						{
							mInputText = FileUtil.readCssOrAsset(url, this.webView.settings2.epubFormat);
						}
						if (mInputText==null) {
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
					// A drmVersion of "-1" skips the DRM check entirely. Otherwise only files of
					// type 2 are decrypted, and a null response falls back to default loading.
					if (this.webView.settings2.drmVersion.equals("-1")) { // not encrypted
						response = super.shouldInterceptRequest(view, url);
					} else if (DrmUtil.getDrmFileType(this.webView.settings2.epubFileName,
							url, this.webView.settings2.drmVersion) == 2) {
						response = DrmUtil
								.createDrmResourceResponse(this.webView.context,
										url, this.webView.pageData.opfDir,
										this.webView.settings2.epubFileName,
										this.webView.settings2.drmId,
										this.webView.settings2.drmVersion);
						if (response == null) {
							response = super.shouldInterceptRequest(view,
									url);
						}
					} else {
						response = super.shouldInterceptRequest(view, url);
					}
				}
			}
		}

		return response;
	}
}
