/*
 * WebViewClient for a ReflowWebView that supplies page resources and a generated default
 * stylesheet, reports load completion and errors, and filters link navigation.
 * shouldInterceptRequest picks one source per URL. The sources are: delegate-flagged book
 * resources XORed with the DRM id; synced resources from the book syncer; the default CSS built by
 * the native jniLoadCssReflow call; DRM or bundled files; otherwise the WebView's normal loading.
 * It shares pageState2, cssIndex, the selectionRects list of stylesheet URLs and uiHandler with
 * the view.
 */
package com.calrovio.epub.reader.epub;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.util.XorKeyCodec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Reflow WebViewClient.
 */
final class ReflowWebViewClient extends WebViewClient {
	final ReflowWebView webView;

	ReflowWebViewClient(ReflowWebView webView) {
		this.webView = webView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Posts message 315 to the view's UI handler after the superclass runs.
		webView.uiHandler.sendEmptyMessage(315);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		// With sync and night mode on and a listener registered, the error goes only to that
		// listener. Otherwise the view shows the file-not-found message and an error text built
		// from a fixed prefix, the error code and that message.
		if (AppConfig2.syncEnabled && ReaderState.isNightMode && ContentListenerHolder.getListener() != null) {
			ContentListenerHolder.getListener().onReceivedError(errorCode, description, failingUrl);
		} else {
			String message = webView.context.getString(R.string.msg_epub_file_not_found);
			webView.showLoadError(message);
			Alerts.showErrorText(webView.context, "11291402:" + errorCode + "/" + message);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		WebResourceResponse response = null;

		// URLs the delegate accepts through hasResource are read by a path relative to bookDir;
		// for example bookDir + "/OEBPS/a.xhtml" becomes "OEBPS/a.xhtml".
		if (webView.webViewDelegate.hasResource(url)) {
			String cryptKey = webView.pageState2.drmId;
			String path = FileUtil.resolveSdcardPath(webView.context, url, webView.bookDir);
			path = path.replace(webView.bookDir + "/", "");

			String opfDir = webView.getSpineOpfDir();
			byte[] content = FileUtil.readDrmFileBytes(opfDir, path,
														webView.pageState2.epubFileName,
														webView.pageState2.drmId,
														webView.pageState2.drmVersion,
														webView.context);
			// The bytes are XORed with the DRM id as key, then served with a MIME type taken from
			// the URL.
			byte[] decryptData = XorKeyCodec.xorWithKey(content, cryptKey);
			response = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8", new ByteArrayInputStream(decryptData));

		} else {

			// Only the four configured synced URLs, with both sync flags on and a syncer present,
			// are read from the syncer; a null buffer falls through to the checks below.
			if (AppConfig.syncedResourcesEnabled && (url.equals(ReaderFlags.firstSyncedUrl) || url.equals(ReaderFlags.secondSyncedUrl)
					|| url.equals(ReaderFlags.thirdSyncedUrl) || url.equals(ReaderFlags.fourthSyncedUrl))
					&& AppConfig2.syncEnabled && SyncRegistry.bookSyncer != null) {
				byte[] buffer = SyncRegistry.bookSyncer.readResource(url);
				if (buffer != null) {
					response = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8", new ByteArrayInputStream(buffer));
					if (response == null)
						response = super.shouldInterceptRequest(view, url);
					return response;
				}
			}

			// The default stylesheet is recognised by the current cssIndex in its file name. A
			// request made with a different index does not match here and is handled as an
			// ordinary CSS file.
			if (url.endsWith("calrovioDefault__" + webView.cssIndex + "__calrovioDefault.css")) {

				int changeNum = PreferenceStore.getPageConfig(webView.context);
				int ori_state = DeviceUtils.getOrientationBySize(webView.context);
				double dpi = DeviceUtils.getScreenDiagonalInches(webView.context);
				int bg_color_state = PreferenceStore.getBookBackground(webView.context);

				// Despite its name this holds a font size from a table, and it stays -1 when no
				// size is set.
				int spine_index = -1;

				if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
					if (ReaderGlobals.mIndex > -1)
						spine_index = ReaderSession.getPageSettings().fonts.fontSizes[ReaderGlobals.mIndex];
				} else {
					// fontSize is 1-based here: a value of 3 reads AppConfig2.fontSizes[2], and 0
					// leaves -1.
					if (webView.pageState2.fontSize > 0)
						spine_index = AppConfig2.fontSizes[webView.pageState2.fontSize - 1];
				}

				// With input disabled no default CSS is generated and the WebView loads the URL
				// normally.
				if (webView.inputDisabled) {
					response = super.shouldInterceptRequest(view, url);
				} else {
					int offset = 0;
					int pageOffsetStep = 0;

					// Column offset and offset step are computed only for a tablet in landscape;
					// elsewhere both stay 0.
					if (ReaderUtil.isTabletLandscape(webView.context)) {
						offset = ReaderUtil.computeColumnOffset(webView.viewWidth);
						pageOffsetStep = ReaderUtil.getPageOffsetStep(webView.viewWidth);
					}

					int langId = webView.pageState2.fontType;

					// An unrecognised book language falls back to EN.
					FontLangType fontLangType = FontLangType.fromCode(webView.language);
					if (fontLangType == FontLangType.UNKNOWN) {
						fontLangType = FontLangType.EN;
					}
					FontLangType contentFontType = FontLangType.fromId(langId);

					int fontIndex = langId;
					// When the saved font's language group differs from the book language, the
					// first font id of the book language (minId) replaces it.
					if (fontLangType != contentFontType) {
						fontIndex = fontLangType.minId;
					}

					FontFamily fontFamily = webView.fontManager.getEntry(fontIndex);
					// A missing font entry becomes a default FontFamily, whose fields are then
					// passed to the native call as they are.
					if (fontFamily == null) {
						fontFamily = new FontFamily();
					}

					boolean fontTypeSystem = fontFamily.source == LoadType.SYSTEM;

					String defaultCss = webView.jniLoadCssReflow(
																webView.pageState2.textAlign,
																webView.pageState2.epubFormat,
																spine_index,
																webView.pageState2.lineHeight,
																0,
																changeNum,
																ori_state,
																dpi,
																bg_color_state,
																webView.viewWidth,
																webView.viewHeight,
																offset,
																pageOffsetStep,
																fontTypeSystem,
																fontFamily.displayName,
																fontFamily.getFallbackFontFamily(),
																fontFamily.defaultPath,
																fontFamily.boldPath,
																fontFamily.italicPath,
																fontFamily.boldItalicPath);

					byte[] defaultCssBytes = null;
					try {
						defaultCssBytes = defaultCss.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// When the delegate's hasNext is true, the view also schedules a delayed
					// update while the CSS is served.
					if (webView.webViewDelegate.hasNext())
						webView.sendDelayedUpdate();
					response = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(defaultCssBytes));
				}
			} else {
				// Other stylesheet URLs are recorded here for the link check in
				// shouldOverrideUrlLoading.
				if (url.toLowerCase().endsWith(".css")) {
					webView.selectionRects.add(url);
				}

				if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
					String drmVersion = webView.pageState2.drmVersion;
					// A drmVersion of "-1" skips DRM handling entirely.
					if (drmVersion.equals("-1")) {
						response = super.shouldInterceptRequest(view, url);
					} else {
						int type = DrmUtil.getDrmFileType(webView.pageState2.epubFileName, url, drmVersion);
						// Only files that DrmUtil classifies as type 2 are decrypted through
						// createDrmResourceResponse; a null response, or any other type, goes to
						// normal loading.
						if (type == 2) {
							response = DrmUtil.createDrmResourceResponse(webView.context, url,
																		webView.getSpineOpfDir(),
																		webView.pageState2.epubFileName,
																		webView.pageState2.drmId,
																		webView.pageState2.drmVersion);
							if (response == null)
								response = super.shouldInterceptRequest(view, url);
						} else {
							response = super.shouldInterceptRequest(view, url);
						}
					}
				} else {

					// With a non-default resource loader, only URLs containing CalrovioDummy_Dir
					// are served from code. In sync night mode they come first from the syncer, by
					// book id and file name, then from bundled CSS or assets for the EPUB format;
					// failing both, they load normally.
					if (url.indexOf("CalrovioDummy_Dir") < 0) {
						response = super.shouldInterceptRequest(view, url);
					} else {
						byte[] buffer = null;

						if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.bookSyncer != null) {
							File file = new File(url);
							String path = webView.pageState2.bookId;
							String fn = file.getName();
							buffer = SyncRegistry.bookSyncer.readResourceInDir(path, fn);
						}

						if (buffer == null) {
							buffer = FileUtil.readCssOrAsset(url, webView.pageState2.epubFormat);
						}

						if (buffer == null) {
							response = super.shouldInterceptRequest(view, url);
						} else {
							response = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8", new ByteArrayInputStream(buffer));
							if (response == null)
								response = super.shouldInterceptRequest(view, url);
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		// Returning true keeps every key event away from the WebView so the host view handles it.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// With links disabled globally, every navigation is cancelled.
		if (ReaderFlags.linksDisabled) {
			return true;
		}

		// A URL whose file name ends one of the recorded stylesheet URLs gets default handling.
		boolean found = false;
		String name = new File(url).getName();
		for (int i = 0, n = webView.selectionRects.size(); i < n; i++) {
			if (((String) webView.selectionRects.get(i)).endsWith(name)) {
				found = true;
				break;
			}
		}
		if (found) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		// A link to the current spine file records a TOC last-button click of 1, calls the
		// delegate's stopLoading and cancels the navigation.
		String pageUrl = webView.pageState2.opfDir + "/" + webView.pageState2.spineFile;
		if (url.equals(Uri.fromFile(new File(pageUrl)).toString())) {
			PreferenceStore.setTocLastButtonClick(webView.context, 1);
			webView.webViewDelegate.stopLoading();
			return true;
		} else {
			// SVG, XPGT and image files get default handling; http links and every other URL are
			// cancelled by returning true.
			if (url.toLowerCase().endsWith(".svg") || url.toLowerCase().endsWith(".xpgt")) {
				return super.shouldOverrideUrlLoading(view, url);
			} else if (FileUtil.isImageFile(url)) {
				return super.shouldOverrideUrlLoading(view, url);
			} else if (url.startsWith("http://")) {
				return true;
			} else { // 기타링크는 다 막음
				return true;
			}
		}
	}

}
