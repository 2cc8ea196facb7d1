/*
 * Dispatches numeric message codes to operations on the owning ReflowWebView, reading and changing
 * its shared fields such as pageState2, the pending flags and the layout state. The jni-prefixed
 * calls in most cases return early while inputDisabled is set. Several cases chain: 315 may send
 * 150, 150 sends 100 twenty milliseconds later, and 100 ends by requesting the total height. Case
 * 304 may queue 2100, 2102 and 2103 on uiHandler, and 307 queues 1005. Codes not listed are
 * ignored.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.ResourceItem;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;

class WebMessageHandler extends Handler {

    final ReflowWebView webView;

    WebMessageHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message message) {
        // Shared by cases 307 and 99997, both of which expect a URL string in obj.
        String pageUrl;
        switch (message.what) {
            // Page setup: registers the anchor handler, reads SMIL info and turns the SMIL
            // playback style off. Under page config 4 with format 3, the current horizontal scroll
            // is kept in lastPageX. Otherwise the view scrolls to the origin, and skipNextScroll
            // is set first when the delegate reports 4 pages.
            case 100:
                if (!webView.inputDisabled) {
                    webView.jniSetAnchorHandler(webView.webView);
                    webView.getSmilInfo();
                    webView.disableSmilPlaybackStyle();
                    if (PreferenceStore.getPageConfig(webView.context) == 4
                            && webView.pageState2.epubFormat == 3) {
                        webView.lastPageX = webView.getScrollX();
                    } else {
                        if (webView.webViewDelegate.getPageCount() == 4) {
                            webView.skipNextScroll = true;
                        }
                        webView.webView.scrollTo(0, 0);
                    }
                    // inputDisabled is checked again before the total height request.
                    if (!webView.inputDisabled) {
                        webView.jniCalrovioGetTotalHeight(webView.webView,
                                webView.pageState2.epubFormat,
                                webView.webViewDelegate.getPageCount());
                    }
                }
                return;
            // In display mode 1, three negative sentinel pages are mapped before flipping: -121028
            // to getSpineTotalPage(), -130328 to one less, and -130329 to page 2. Any other page
            // flips as it is. Example: a 12-page spine turns -130328 into 11. Mode 8 stores the
            // saved CFI parts instead, and any other mode applies the highlight position.
            case 101:
                if (webView.displayMode == 1) {
                    if (webView.pageState2.page == -121028) {
                        webView.pageState2.page = webView.getSpineTotalPage();
                    } else if (webView.pageState2.page == -130328) {
                        webView.pageState2.page = webView.getSpineTotalPage() - 1;
                    } else if (webView.pageState2.page == -130329) {
                        webView.pageState2.page = 2;
                    }
                    webView.flipToPage(webView.pageState2.page, 1, "", true, 1);
                    return;
                }
                if (webView.displayMode == 8) {
                    webView.storeCfiPosition(webView.cfiRoot, webView.cfiIndex,
                            webView.cfiOffset, webView.cfiSuffix, 1);
                    return;
                }
                webView.applyHighlightPosition(1);
                return;
            case 102:
                // An arg1 of 10 moves to the previous spine, and any other value moves forward.
                if (message.arg1 == 10) {
                    webView.goPreviousSpine();
                    return;
                } else {
                    webView.goNextSpine();
                    return;
                }
            // After the common script, the rotation script is added only for a two-page delegate
            // and MathJax only when reflowFlag is set. In two-page mode with input disabled, the
            // case returns before MathJax and before 100 is queued.
            case 150:
                webView.loadCommonScript(webView.context);
                if (webView.webViewDelegate.getPageCount() == 2) {
                    if (webView.inputDisabled) return;
                    webView.jniAddJavascriptForRotation(webView.webView);
                }
                if (webView.reflowFlag) {
                    webView.loadMathJaxScript();
                }
                sendEmptyMessageDelayed(100, 20L);
                return;
            // Ignored while a page turn is pending. arg2 of 1 marks the tap as a page turn, and
            // arg1 and the URL in obj are passed through. PageLoadTask sends this code with arg1 0
            // and arg2 1.
            case 301:
                if (webView.pageTurnPending) return;
                boolean isPageTurn = message.arg2 == 1;
                webView.handleTapZone((String) message.obj, message.arg1, isPageTurn);
                return;
            case 302:
                webView.reloadHighlights();
                // obj must be a ReflowPosition. Highlights are reloaded before the scroll to it.
                webView.scrollToFlipPoint((ReflowPosition) message.obj);
                return;
            case 303:
                webView.getWebviewBitmap();
                webView.redrawAnnotations();
                webView.clearSelection();
                return;
            // Sets isPageReady and hasScrolled, applies the page range to the delegate and resets
            // its view position to 0. It then runs the follow-ups whose flags are set.
            case 304:
                SpineItem currentSpine;
                // The current spine is looked up by pageState2.spineIndex, so that index must lie
                // inside pageList when the expanded layout ("Y") is on. visible becomes "Y" only
                // for a spine with a positive totalPage.
                if (webView.pageList.size() > 0 && webView.layoutState.expanded.equals("Y")) {
                    webView.layoutState.anchor = webView.pageState2.spineIndex;
                    currentSpine = webView.pageList.get(webView.pageState2.spineIndex);
                    if (currentSpine.totalPage > 0) {
                        webView.layoutState.visible = "Y";
                    }
                }
                webView.copyHighlightStates();
                webView.isPageReady = true;
                webView.webViewDelegate.applyRange(webView.pageState2, webView.currentSpineIndex, 0);
                webView.hasScrolled = true;
                // The delegate is paused only when all of these hold: debug mode, savedPosition
                // other than 4, not busy, not read-only, swipe not disabled, and a media overlay
                // present.
                if (AppConfig.debugEnabled
                        && webView.savedPosition != 4
                        && !webView.isBusy
                        && !ReaderFlags.isReadOnly
                        && !webView.isSwipeDisabled
                        && webView.hasMediaOverlay) {
                    webView.webViewDelegate.pause();
                }
                webView.webViewDelegate.setViewPosition(0);
                // With no current anchor on a two-page delegate, outside read-only and preview,
                // the default mode is applied.
                if (webView.currentAnchor.equals("")
                        && webView.webViewDelegate.getPageCount() == 2
                        && !ReaderFlags.isReadOnly
                        && !ReaderFlags.isPreview) {
                    webView.applyDefaultMode();
                }
                // Each pending flag queues its own follow-up: 2100 for the drag handle, 2102 for
                // the media jump and 2103 for the text rects.
                if (webView.dragHandlePending) {
                    webView.uiHandler.sendEmptyMessage(2100);
                }
                if (webView.mediaJumpPending) {
                    webView.uiHandler.sendEmptyMessage(2102);
                }
                if (webView.textRectsPending) {
                    webView.uiHandler.sendEmptyMessage(2103);
                }
                return;
            // Only page info of kind 2 is sent, with code 21. currentPageInfo is then cleared, so
            // a repeated 305 does nothing.
            case 305:
                if (webView.currentPageInfo == null
                        || webView.currentPageInfo.kind != 2) return;
                webView.sendHighlightToNative(21, null, webView.currentPageInfo);
                webView.currentPageInfo = null;
                return;
            case 306:
                webView.webViewDelegate.loadPageContent(11, "", false);
                return;
            case 307:
                // After loadSpine, 1005 is queued on uiHandler to resize the media layers.
                pageUrl = (String) message.obj;
                webView.loadSpine(pageUrl);
                webView.uiHandler.sendEmptyMessage(1005);
                return;
            case 308:
                webView.handleTurnRequest((AnchorNode) message.obj);
                return;
            case 309:
                webView.checkMathMLClass();
                return;
            case 310:
                if (webView.inputDisabled) return;
                webView.jniMathMLOnOff(webView.webView, 1, 0, 0);
                return;
            case 311:
                // MathML is switched off before memory is released.
                if (webView.inputDisabled) return;
                webView.jniMathMLOnOff(webView.webView, 0, 0, 0);
                webView.releaseMemory();
                return;
            // obj must be a ResourceItem. Each saved image increments processedResourceCount. Once
            // the count exceeds maxPageCount, memory is released and the count restarts at 0.
            // Example: with maxPageCount 5, the sixth image triggers the release.
            case 312:
                ResourceItem item = (ResourceItem) message.obj;
                webView.saveImageFromData(item);
                webView.processedResourceCount++;
                if (webView.processedResourceCount > webView.maxPageCount) {
                    webView.releaseMemory();
                    webView.processedResourceCount = 0;
                }
                return;
            case 313:
                if (webView.inputDisabled) return;
                // The item's id, MIME type, width and height, together with the EPUB format, go to
                // the SVG-to-image call.
                ResourceItem svgItem = (ResourceItem) message.obj;
                int target = svgItem.id;
                webView.jniChangeSVG2Image(webView.webView, target,
                        svgItem.mimeType, svgItem.width, svgItem.height, webView.pageState2.epubFormat);
                return;
            case 314:
                if (webView.inputDisabled) return;
                webView.jniGetHtml(webView.webView);
                return;
            // Runs the first-run checks, then one of three follow-ups. A savedPosition other than
            // 1 loads the blank page script. Otherwise a page with SVG runs the SVG text step, and
            // any other page sends 150 to continue with script loading.
            case 315:
                if (webView.inputDisabled) return;
                webView.jniFirstRunFunctions(webView.webView);
                webView.jniCheckInputTypeValidation(webView.webView);
                webView.jniCheckImgTagsSrcAttr(webView.webView);
                if (webView.savedPosition != 1) {
                    webView.loadBlankPageScript();
                } else if (webView.hasSvg) {
                    webView.jniSVGText(webView.webView);
                } else {
                    sendEmptyMessage(150);
                }
                return;
            case 316:
                // Concatenates every file in iFrameList; stripping the "bookDir/" prefix leaves the
                // path relative to bookDir.
                String fullHtml = "";
                for (int i = 0; i < webView.iFrameList.size(); i++) {
                    String resolvedPath = FileUtil.resolveSdcardPath(
                            webView.context, webView.iFrameList.get(i), webView.bookDir);
                    String prefix = webView.bookDir + "/";
                    String relativePath = resolvedPath.replace(prefix, "");
                    fullHtml += FileUtil.readTextFile(webView.bookDir, relativePath,
                            webView.pageState2.fontFamily, webView.pageState2.drmId,
                            webView.pageState2.drmVersion, webView.context);
                }
                // The text is cleaned once after the loop, so an empty iFrameList hands an empty
                // string to replaceMathMLClass.
                String cleanHtml = fullHtml.replaceAll("(\\r|\\n)", "")
                        .replace("\"", "'");
                webView.replaceMathMLClass(cleanHtml);
                return;
            case 317:
                webView.showDoublePageModeHint();
                return;
            // The old pen layer is cleared before a new one is built from the string in obj and
            // the current page geometry. invalidate() then schedules a redraw.
            case 1000:
                webView.highlightRenderer.clearPenLayer();
                webView.highlightRenderer.createPenLayer(
                        (String) message.obj, webView.pageState2,
                        webView.getWebViewWidth(), webView.getWebViewHeight(),
                        webView.htmlUnitWidth, webView.htmlUnitHeight,
                        webView.pixelScale, webView.totalPages);
                webView.invalidate();
                return;
            case 1002:
                webView.getWebviewBitmap();
                return;
            case 1003:
                webView.setScrollPosition(message.arg1, message.arg2);
                return;
            case 1004:
                webView.handleMediaCommand((String) message.obj);
                return;
            case 1005:
                // Media layers are resized under every page config except 4.
                if (PreferenceStore.getPageConfig(webView.context) != 4) {
                    webView.resizeMediaLayers();
                }
                return;
            case 1006:
                webView.findHighlightPosition();
                return;
            case 1007:
                webView.restoreViewState();
                return;
            case 1008:
                webView.resetViewState();
                return;
            case 1009:
                // The same total height request that ends case 100, sent on its own.
                if (webView.inputDisabled) return;
                webView.jniCalrovioGetTotalHeight(webView.webView,
                        webView.pageState2.epubFormat,
                        webView.webViewDelegate.getPageCount());
                return;
            case 1301:
                // arg1 of 1 means true, and any other value means false. Case 1302 reads arg1 the
                // same way.
                boolean isVisible = message.arg1 == 1;
                webView.webViewDelegate.setFlag(isVisible);
                return;
            case 1302:
                boolean pageTurnEnabled = message.arg1 == 1;
                webView.webViewDelegate.toggleFlag(pageTurnEnabled);
                return;
            // Synthesises touch events for curlView. The web view's screen x is added to arg1, and
            // arg2 is used as the y unchanged. Actions 0, 2 and 1 are MotionEvent down, move and
            // up, so 2000, 2001 and 2002 form a drag sequence.
            case 2000:
                int[] coords1 = new int[2];
                webView.webView.getLocationOnScreen(coords1);
                MotionEvent event1 = MotionEvent.obtain(0L, 0L, 0,
                        coords1[0] + message.arg1, message.arg2, 0);
                webView.curlView.dispatchTouch(null, event1);
                return;
            case 2001:
                int[] coords2 = new int[2];
                webView.webView.getLocationOnScreen(coords2);
                MotionEvent event2 = MotionEvent.obtain(0L, 0L, 2,
                        coords2[0] + message.arg1, message.arg2, 0);
                webView.curlView.dispatchTouch(null, event2);
                return;
            case 2002:
                int[] coords3 = new int[2];
                webView.webView.getLocationOnScreen(coords3);
                MotionEvent event3 = MotionEvent.obtain(0L, 0L, 1,
                        coords3[0] + message.arg1, message.arg2, 0);
                webView.curlView.dispatchTouch(null, event3);
                return;
            case 2003:
                webView.clearAndNextPage();
                return;
            case 2004:
                webView.clearAndPreviousPage();
                return;
            // Replays the stored drag offset on curlView as a down (arg1 1) or an up (arg1 2).
            // curlView.mode picks the primary (1) or secondary (2) methods, and any other mode or
            // action does nothing. dragOffsetX is shifted by the web view's screen x, while
            // dragOffsetY is used unchanged.
            case 2005:
                int viewLeft = webView.curlView.mode;
                int actionType = message.arg1;
                int[] coords4 = new int[2];
                webView.webView.getLocationOnScreen(coords4);
                float screenX = coords4[0] + webView.dragOffsetX;
                float screenY = webView.dragOffsetY;
                // The layout variants are used while the delegate is paging and page config is 2,
                // or config 3 in the orientation that DeviceUtils reports as 1.
                if (webView.webViewDelegate.isPaging()
                        && (PreferenceStore.getPageConfig(webView.context) == 2
                        || (PreferenceStore.getPageConfig(webView.context) == 3
                        && DeviceUtils.getOrientationBySize(webView.context) == 1))) {
                    if (viewLeft == 1) {
                        if (actionType == 1) {
                            webView.curlView.touchDownLayoutPrimary(screenX, screenY);
                        } else if (actionType == 2) {
                            webView.curlView.touchUpLayoutPrimary(screenX, screenY);
                        }
                    } else if (viewLeft == 2) {
                        if (actionType == 1) {
                            webView.curlView.touchDownLayoutSecondary(screenX, screenY);
                        } else if (actionType == 2) {
                            webView.curlView.touchUpLayoutSecondary(screenX, screenY);
                        }
                    }
                } else if (viewLeft == 1) {
                    if (actionType == 1) {
                        webView.curlView.touchDownPrimary(screenX, screenY);
                    } else if (actionType == 2) {
                        webView.curlView.touchUpPrimary(screenX, screenY);
                    }
                } else if (viewLeft == 2) {
                    if (actionType == 1) {
                        webView.curlView.touchDownSecondary(screenX, screenY);
                    } else if (actionType == 2) {
                        webView.curlView.touchUpSecondary(screenX, screenY);
                    }
                }
                return;
            case 2006:
                // The refresh runs only when debugEnabled is set.
                if (!AppConfig.debugEnabled) return;
                webView.webViewDelegate.refresh();
                return;
            case 2010:
                if (webView.inputDisabled) return;
                webView.jniCallCheckReplaceCss(webView.webView);
                return;
            case 2011:
                webView.webViewDelegate.attachReflowView(webView.selfRef);
                return;
            case 2012:
                webView.sendRefreshMessage();
                return;
            case 2013:
                // arg1 is a position in HTML units, rounded down to a page start. Example:
                // htmlUnitWidth 800, pixelScale 1.5, arg1 1700 gives pageX 2, scrollX 2400 and
                // page 3. The unit size must be nonzero.
                int scrollTo = message.arg1;
                // Format 3 scrolls vertically and all other formats scroll horizontally. The
                // stored page is 1-based.
                if (webView.pageState2.epubFormat == 3) {
                    int pageY = scrollTo / webView.htmlUnitHeight;
                    int scrollY = (int) ((webView.htmlUnitHeight * pageY) * webView.pixelScale);
                    webView.webView.scrollTo(0, scrollY);
                    webView.pageState2.page = pageY + 1;
                } else {
                    int pageX = scrollTo / webView.htmlUnitWidth;
                    int scrollX = (int) ((webView.htmlUnitWidth * pageX) * webView.pixelScale);
                    webView.webView.scrollTo(scrollX, 0);
                    webView.pageState2.page = pageX + 1;
                }
                return;
            case 2100:
                webView.showMediaOverlay();
                return;
            case 2101:
                // Flips the media container between VISIBLE (0) and INVISIBLE, and leaves GONE
                // untouched. Nothing happens unless a drag handle is pending and the container
                // exists.
                if (!webView.dragHandlePending || webView.mediaContainer == null) return;
                if (webView.mediaContainer.getVisibility() == 0) {
                    webView.mediaContainer.setVisibility(View.INVISIBLE);
                } else if (webView.mediaContainer.getVisibility() == View.INVISIBLE) {
                    webView.mediaContainer.setVisibility(0);
                }
                return;
            case 2102:
                webView.playMediaAtIndex();
                return;
            case 2103:
                webView.showHighlightLayers();
                return;
            case 2104:
                // Layers are toggled only while text rects are pending.
                if (webView.textRectsPending) {
                    webView.toggleHighlightLayers();
                }
                return;
            // Builds two semicolon-terminated lists in matching order, one with each reference's
            // href and one with its fallback. Example: two references give "a.png;b.png;" and
            // "a.jpg;b.jpg;". The list is then cleared and the field set to null, so a repeated
            // 3000 does nothing.
            case 3000:
                if (webView.references != null && webView.references.size() > 0) {
                    String fromList = "";
                    String toList = "";
                    for (int i = 0; i < webView.references.size(); i++) {
                        Reference ref = webView.references.get(i);
                        fromList += ref.href + ";";
                        toList += ref.fallback + ";";
                    }
                    if (fromList.length() > 0 && toList.length() > 0) {
                        webView.jniReplaceImgTagSrcAttr(webView.webView, fromList, toList);
                    }
                    webView.references.clear();
                    webView.references = null;
                }
                return;
            // Cases 4000 to 4003 pass arg1 and arg2 through toScreenPoint and pass the converted
            // clipRect to the shared syncers. Case 4004 passes the raw coordinates as a Point with
            // no clip rect.
            case 4000:
                SyncRegistry.tocSyncer.onDraw(webView.toScreenPoint(message.arg1, message.arg2),
                        webView.convertRect(webView.clipRect), webView.pendingText);
                return;
            case 4001:
                SyncRegistry.tocSyncer.clearDraw();
                return;
            case 4002:
                SyncRegistry.highlightSyncerAlt.onTouch(webView.toScreenPoint(message.arg1, message.arg2),
                        webView.convertRect(webView.clipRect),
                        webView.pendingPage, webView.pendingText);
                return;
            case 4003:
                SyncRegistry.tocSyncerAlt.onSelectRange(webView.toScreenPoint(message.arg1, message.arg2),
                        webView.convertRect(webView.clipRect),
                        webView.pendingPage, webView.pendingText, webView.pendingExtra);
                return;
            case 4004:
                Point point = new Point(message.arg1, message.arg2);
                SyncRegistry.tocSyncerAlt.onSelect(point,
                        webView.pendingPage, webView.pendingText, webView.pendingExtra);
                return;
            case 99995:
                webView.resetDragHandle();
                return;
            case 99996:
                webView.enableSmilPlaybackStyle();
                return;
            case 99997:
                // arg1 goes to controlMediaLayer together with the URL.
                pageUrl = (String) message.obj;
                webView.controlMediaLayer(pageUrl, message.arg1);
                return;
            case 99998:
                webView.applySmilParMapping((String) message.obj);
                return;
            default:
                return;
        }
    }
}
