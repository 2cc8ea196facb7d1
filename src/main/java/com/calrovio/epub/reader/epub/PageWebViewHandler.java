/*
 * Message loop that drives pagination of the page web view one spine item at a time. Script
 * loading (323, 150, optionally MathJax via 400) leads to 100, which asks the native side to
 * locate a list of elements; 102 takes the semicolon-separated positions, turns them into pages
 * for the spine item, TOC entries, annotations, images and tables, broadcasts completion and moves
 * to the next item. Most steps recheck view.active and call stopPagination once it turns false.
 * Other codes run single bridge actions: MathML toggling and CSS, SVG images, HTML fetch and
 * chapter loading.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.ResourceItem;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.FileUtil;

class PageWebViewHandler extends Handler {
	final PageWebView view;

	PageWebViewHandler(PageWebView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			// currentIndex later indexes spineItems, so a negative value skips the request.
			if (view.currentIndex < 0)
				break;

			if (!view.active) {
				view.stopPagination();
				break;
			}

			if (view.paginationMode == 2) {
				view.applyMathmlFontSizes();
			}

			view.webView.scrollTo(0, 0);

			if (!view.active) {
				view.stopPagination();
				break;
			}

			// Build the element list whose positions are requested
			String elementData = "ALL;";
			for (TocEntry item : view.firstPassItems) {
				elementData = elementData + item.fragmentId + ";";
			}

			for (AnnotationRecord item : view.secondPassItems) {
				String itemStr = item.anchorNodeId + ":" + item.anchorOffset + ":"
						+ item.focusNodeId + ":" + item.focusOffset + ":";
				elementData = elementData + itemStr + ";";
			}

			for (AnnotationRecord item : view.thirdPassItems) {
				String itemStr = item.anchorNodeId + ":" + item.anchorOffset + ":"
						+ item.focusNodeId + ":" + item.focusOffset + ":";
				elementData = elementData + itemStr + ";";
			}

			for (ImageTableEntry item : view.imageTableItems) {
				String itemStr = item.anchorId + ":" + item.anchorOffset + ":"
						+ item.focusNodeId + ":" + item.focusOffset + ":";
				elementData = elementData + itemStr + ";";
			}

			for (ImageTableEntry item : view.tableItems) {
				String itemStr = item.anchorId + ":" + item.anchorOffset + ":"
						+ item.focusNodeId + ":" + item.focusOffset + ":";
				elementData = elementData + itemStr + ";";
			}

			if (!view.active) {
				view.stopPagination();
				break;
			}

			// Images and tables are sent as one extra count; case 102 splits them again using the
			// two list sizes.
			int totalExtras = view.imageTableItems.size() + view.tableItems.size();
            view.jniCalrovioGetElementPosArray(view.webView, view.firstPassCount,
					view.secondPassCount, view.thirdPassCount, totalExtras,
					view.htmlUnitWidth, view.htmlUnitHeight,
					view.settings3.epubFormat, view.webViewDelegate.getPageCount(), elementData);
			break;
		case 101:
			view.startFlowPagination();
			break;
		case 102:
			if (!view.active) {
				view.stopPagination();
				break;
			}

			String elementPosData = (String) msg.obj;
			// Results are read by position: index 0 pairs with the leading ALL, first-pass entries
			// start at 1, and each later group starts after the sum of earlier counts. Example:
			// counts 2, 3 and 1 with 2 image entries put annotations at 3, the third pass at 6,
			// images at 7 and tables at 9.
			String[] elementPos = elementPosData.split(";");
			// Start page looked up for the current spine item's href, passed to every page
			// assignment below.
			int pageCount = view.pageSplitter.getStartPage(view.settings3,
					view.spineItems.get(view.currentIndex).href);
			if (!view.active) {
				view.stopPagination();
				break;
			}

			view.pageSplitter.updateSpinePagesFromText(view.spineItems.get(view.currentIndex),
					pageCount, elementPos, view.htmlUnitWidth,
					view.htmlUnitHeight, view.settings3.epubFormat);
			if (!view.active) {
				view.stopPagination();
				break;
			}

			if (view.firstPassCount > 0) {
				view.pageSplitter.updateTocPagesFromText(view.firstPassItems, 1, pageCount,
						elementPos, view.htmlUnitWidth, view.htmlUnitHeight,
						view.settings3.epubFormat);
			}

			if (!view.active) {
				view.stopPagination();
				break;
			}

			if (view.secondPassCount > 0) {
				view.pageSplitter.measureTocPages(view.secondPassItems,
						view.firstPassCount + 1, pageCount, elementPos,
						view.htmlUnitWidth, view.htmlUnitHeight,
						view.settings3.epubFormat);
			}

			if (!view.active) {
				view.stopPagination();
				break;
			}

			if (view.thirdPassCount > 0) {
				view.pageSplitter.measureTocPagesSpecial(view.thirdPassItems, view.firstPassCount
						+ 1 + view.secondPassCount, pageCount, elementPos,
						view.htmlUnitWidth, view.htmlUnitHeight,
						view.settings3.epubFormat);
			}

			if (!view.active) {
				view.stopPagination();
				break;
			}

			// Sizes are captured before the lists are cleared, since the table offset still needs
			// the image count after imageTableItems is emptied.
			int imageTableCount = view.imageTableItems.size();
			int tableCount = view.tableItems.size();

			if (imageTableCount > 0) {
				view.pageLoader.assignElementPages(view.imageTableItems, view.firstPassCount
						+ 1 + view.secondPassCount + view.thirdPassCount,
						pageCount, elementPos, view.htmlUnitWidth,
						view.htmlUnitHeight, view.settings3,
						view.webViewDelegate.getPageCount());
				view.imageTableItems.clear();
			}

			if (!view.active) {
				view.stopPagination();
				break;
			}

			if (tableCount > 0) {
				view.pageLoader
						.assignElementPages(view.tableItems, view.firstPassCount + 1
								+ view.secondPassCount + view.thirdPassCount
								+ imageTableCount, pageCount, elementPos,
								view.htmlUnitWidth, view.htmlUnitHeight,
								view.settings3, view.webViewDelegate.getPageCount());
				view.tableItems.clear();
			}

			if (!view.active) {
				view.stopPagination();
				break;
			}

			// Broadcasts the finished spine item before moving on to the next one.
			Intent intent = new Intent();
			intent.setAction("spine_pagenation_completed");
			view.context.sendBroadcast(intent);
			view.nextSpineItem();
			break;

		case 150:
			view.loadCommonScript(view.context);

			// Without the image-table feature, the image lookup is skipped and flow goes straight
			// to 400.
			if (AppConfig.imageTableEnabled)
				view.jniGetImgTableInfo(view.webView);
			else
				view.uiHandler.sendEmptyMessage(400);
			break;

		case 312:
			view.saveImageFile((ResourceItem) msg.obj);
			break;

		case 313:
			ResourceItem imageItem = (ResourceItem) msg.obj;
			view.jniChangeSVG2Image(view.webView, imageItem.id,
					imageItem.mimeType, imageItem.width, imageItem.height,
					view.settings3.epubFormat);

			if (!view.active)
				view.stopPagination();
			break;

		case 400:
			// MathJax is loaded only in paginationMode 2 with reflowFlag set, outside the two-page
			// reader (reader kind 3). Otherwise pagination starts after 20 ms, through 101 if a queue is
			// pending and 100 if not.
			if (view.paginationMode == 2
					&& view.webViewDelegate.getPageCount() != 3
					&& view.reflowFlag) {
				view.loadMathJaxScript();
			} else {
				if (view.pendingQueueActive)
					sendEmptyMessageDelayed(101, 20);
				else
					sendEmptyMessageDelayed(100, 20);
			}
			break;

		case 309:
			view.checkMathMLClass();
			break;

		case 310:
			view.jniMathMLOnOff(view.webView, 1, 1, 1);
			break;

		// Cases 310 and 311 differ only in the first argument to jniMathMLOnOff; 311 also calls
		// releaseMemory.
		case 311:
			view.jniMathMLOnOff(view.webView, 0, 1, 1);
			view.releaseMemory();
			break;

		case 322:
			view.processElementSplit((String) msg.obj);
			break;

		case 314:
			view.jniGetHtml(view.webView);
			break;

		case 316:
			// Concatenates every listed stylesheet, then strips CR and LF and turns double quotes
			// into single ones, so replaceMathMLClass receives the CSS as one line with no double
			// quotes.
			String cssText = "";

			for (int i = 0; i < view.imageFiles.size(); i++) {
				String cssPath = view.imageFiles.get(i);
				String cssFile = FileUtil.resolveSdcardPath(view.context, cssPath,
                        view.getSpineOpfDir());
				// Makes the path relative to the OPF directory, as readTextFile takes directory
				// and file separately: with dir /b/OEBPS, /b/OEBPS/css/m.css becomes css/m.css.
				cssFile = cssFile.replace(view.getSpineOpfDir() + "/", "");
				String text = FileUtil.readTextFile(view.getSpineOpfDir(),
						cssFile, view.settings3.epubFileName,
						view.settings3.drmId, view.settings3.drmVersion,
						view.context);

				cssText = cssText + text;
			}

			String addCss = cssText.replaceAll("(\\r|\\n)", "");
			addCss = addCss.replace("\"", "'");
			view.replaceMathMLClass(addCss);
			break;

		case 321:
			elementPosData = (String) msg.obj;
			// Single-group request: arg1 is sent as the first count and the other three counts are
			// zero.
			view.jniCalrovioGetElementPosArray(view.webView, msg.arg1, 0, 0, 0,
					view.htmlUnitWidth, view.htmlUnitHeight,
					view.settings3.epubFormat, view.webViewDelegate.getPageCount(), elementPosData);
			break;

		case 317:
			view.checkDoublePageMode();
			break;

		case 323:
			// Acts only when pageState is 1; reloadPending takes the SVG text path instead of
			// continuing to script loading through 150.
			if (view.pageState == 1) {
				if (!view.active) {
					view.stopPagination();
					break;
				}

				view.jniFirstRunFunctions(view.webView);

				if (view.reloadPending)
					view.jniSVGText(view.webView);
				else
					sendEmptyMessage(150);
			}
			break;

		case 320:
			view.loadChapter(view.pendingBaseDir, view.pendingDirName,
					view.pendingSplitIndex);
			break;
		}
	}

}
