package com.calrovio.epub.reader.epub;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.MarginStyle;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * This class receives JavaScript callbacks for one ReflowWebView. Most results are written into
 * that view's fields or queued on its uiHandler as numbered messages, rather than acted on inside
 * the callback.
 */
public class ReflowWebView$ReflowJavaScriptInterface implements JavascriptInterfaceCallback {
    final ReflowWebView webView;

    public ReflowWebView$ReflowJavaScriptInterface(ReflowWebView view) {
        webView = view;
    }

    /**
     * With page mode 4 and layoutMode 3, width stays at MAX_VALUE, so a two-page count never
     * passes the "< 5" test from here. Integer division truncates: 1500 / 400 gives 3, which
     * passes.
     */
    public void ret_onresize() {
        // Ratio of the content extent to the page size; stays at MAX_VALUE when it does not apply.
        int width = Integer.MAX_VALUE;
        if (webView.webViewDelegate.getPageMode() == 4) {
            if (webView.pageState2.layoutMode != 3) {
                width = webView.pageNumber / webView.htmlUnitHeight;
            }
        } else if (webView.pageState2.layoutMode == 3) {
            width = webView.pageNumber / webView.htmlUnitHeight;
        } else {
            width = webView.pageNumber / webView.htmlUnitWidth;
        }
        // pendingTwoPage is cleared before the delayed message is sent, so message 2012 goes out
        // at most once per pending request, whether onresize or onscroll completes it.
        if (webView.pendingTwoPage && (webView.pageCount == 1 || webView.pageCount == 3 || (webView.pageCount == 2 && width < 5))) {
            webView.pendingTwoPage = false;
            webView.isFirstLayoutDone = true;
            webView.uiHandler.sendEmptyMessageDelayed(2012, 10L);
        }
    }

    /**
     * This completes the same pending two-page request as ret_onresize, but for a page count of 2
     * only and without the width ratio check.
     */
    public void ret_onscroll() {
        if (webView.pendingTwoPage && webView.pageCount == 2) {
            webView.pendingTwoPage = false;
            webView.isFirstLayoutDone = true;
            webView.uiHandler.sendEmptyMessageDelayed(2012, 10L);
        }
    }

    public void ret_make_book_mark_range(String startPos, String endPos, int direction, String referenceText) {
        // A double layout keeps only the start position as the current anchor, and the end
        // position and text are not used.
        if (direction == ReflowWebView.LAYOUT_DOUBLE) {
            webView.currentAnchor = startPos;
        } else if (direction == ReflowWebView.LAYOUT_SPREAD) {
            ReflowWebView.bookmarkRangeWithText(webView, startPos, referenceText);
        } else {
            ReflowWebView.bookmarkRangeWithTextAndType(webView, startPos, endPos, referenceText);
        }
    }

    /**
     * The first portion is skipped, so the list starts at index 1. After that, each fragment in
     * the current spine takes the next portion in list order, and fragments in other spines take
     * none. The string must therefore hold at least one portion more than there are matching
     * fragments.
     */
    public void ret_getElementPosArray(String elementPosArray) {
        String[] elementPortions = elementPosArray.split(";");
        int elementPositionIndex = 1;
        for (int i = 0; i < webView.pendingHighlights.size(); i++) {
            if (webView.pageState2.spineIndex == ((MediaFragment) webView.pendingHighlights.get(i)).spineIndex) {
                int position;
                if (webView.pageState2.layoutMode == 3) {
                    // Vertical layout (mode 3) measures along the width, and every other mode
                    // measures along the height.
                    position = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex], webView.htmlUnitWidth);
                } else {
                    position = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex], webView.htmlUnitHeight);
                }
                ((MediaFragment) webView.pendingHighlights.get(i)).startPosition = position;
                elementPositionIndex = elementPositionIndex + 1;
            }
        }
    }

    /**
     * Here two portions go to each matching fragment, start at 2k and end at 2k+1. For example,
     * the third matching fragment reads portions 4 and 5.
     */
    public void ret_getElementPosArray_for_smil(String elementPosArray) {
        String[] elementPortions = elementPosArray.split(";");
        int elementPositionIndex = 0;
        for (int i = 0; i < webView.pendingHighlights.size(); i++) {
            if (webView.pageState2.spineIndex == ((MediaFragment) webView.pendingHighlights.get(i)).spineIndex) {
                int start;
                int end;
                if (webView.pageState2.layoutMode == 3) {
                    start = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex * 2], webView.htmlUnitWidth);
                    end = ReaderUtil.parsePageCount(elementPortions[(elementPositionIndex * 2) + 1], webView.htmlUnitWidth);
                } else {
                    start = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex * 2], webView.htmlUnitHeight);
                    end = ReaderUtil.parsePageCount(elementPortions[(elementPositionIndex * 2) + 1], webView.htmlUnitHeight);
                }
                ((MediaFragment) webView.pendingHighlights.get(i)).startPosition = start;
                ((MediaFragment) webView.pendingHighlights.get(i)).endPosition = end;
                elementPositionIndex++;
            }
        }
    }

    public void ret_check_element(String elementName) {
        Message message = webView.uiHandler.obtainMessage(1004);
        message.obj = elementName;
        webView.uiHandler.sendMessage(message);
    }

    public void ret_find_highlight_real_position(int elementIndex, int tapX, int tapY) {
        // The pending flag is consumed by the first callback after it is set. That one result goes
        // to message 2013 as an element index, and later callbacks take the direct path.
        if (webView.isQueryPending) {
            webView.isQueryPending = false;
            Message message = webView.uiHandler.obtainMessage(2013);
            message.arg1 = elementIndex;
            webView.uiHandler.sendMessage(message);
            return;
        }
        ReflowWebView.findHighlightRealPosition(webView, elementIndex, tapX, tapY);
    }

    public void ret_find_highlight_real_position_for_CFI(int elementIndex, String xPath, String href, String tagName, int pageIndex, int tapX, int tapY, int pageNumber) {
        webView.applyPageTarget(elementIndex, xPath, href, tagName, pageIndex, tapX, tapY, pageNumber);
    }

    public void ret_getTotalHeight(String currentScrollY) {
        ReflowWebView.getTotalHeight(webView, currentScrollY, 0);
    }

    public void ret_selectionChanged(int selectorIndex, String startTable, String endTable, String selections, String endHandles) {
        ReflowWebView.selectionChanged(webView, selectorIndex, startTable, endTable, selections, endHandles);
    }

    /**
     * An empty reference text is ignored. Otherwise the first rectangle defines the start handle
     * and the last one the end handle, with coordinates divided by pixelScale and truncated. For
     * example, marginLeft 300 at pixelScale 2.0 gives 150.
     */
    public void ret_long_tab_start(String selectionRectangles, String referenceText) {
        if (referenceText.length() != 0) {
            ArrayList<MarginStyle> selectionMargins = new ArrayList<>();
            String[] rectangles = selectionRectangles.split(";");
            String selectionSvg = "";
            for (int selectionIndex = 0; selectionIndex < rectangles.length; selectionIndex++) {
                // split drops the ';' separator, so it is appended again before each rectangle is
                // parsed.
                String SelectionRegion = rectangles[selectionIndex] + ";";
                MarginStyle currentMargins = new MarginStyle();
                currentMargins.parse(SelectionRegion, webView.context, webView.pixelScale);
                selectionMargins.add(currentMargins);
                selectionSvg = selectionSvg + "{{1, " + (int) (currentMargins.marginLeft / webView.pixelScale) + ","
                        + (int) (currentMargins.marginRight / webView.pixelScale) + "},{"
                        + (int) (currentMargins.marginTop / webView.pixelScale) + ","
                        + (int) (currentMargins.marginBottom / webView.pixelScale) + "}};";
            }
            int startRegionLeft = (int) (((MarginStyle) selectionMargins.get(0)).marginLeft / webView.pixelScale);
            int startRegionTop = (int) (((MarginStyle) selectionMargins.get(0)).marginTop / webView.pixelScale);
            int startRegionRight = (int) (((MarginStyle) selectionMargins.get(0)).marginRight / webView.pixelScale);
            int startRegionBottom = (int) (((MarginStyle) selectionMargins.get(0)).marginBottom / webView.pixelScale);
            int endRegionLeft = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginLeft / webView.pixelScale);
            int endRegionTop = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginTop / webView.pixelScale);
            int endRegionRight = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginRight / webView.pixelScale);
            int endRegionBottom = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginBottom / webView.pixelScale);
            String tmpSvg = "{{" + startRegionLeft + "," + startRegionBottom + "},{" + endRegionRight + "," + endRegionBottom + "}};";
            String circleSvg = "{{" + startRegionLeft + "," + startRegionRight + "},{" + startRegionTop + "," + startRegionBottom + "}};";
            webView.sourceStartRect.set(startRegionLeft, startRegionTop, startRegionRight, startRegionBottom);
            webView.endHandleRect.set(endRegionLeft, endRegionTop, endRegionRight, endRegionBottom);
            webView.pageText = referenceText;
            // Vertical layout uses the horizontal centres of the start and end rectangles. Mode 2
            // runs from the start's right edge to the end's left edge, and the other modes run
            // from the start's left edge to the end's right edge, all at the vertical middles.
            if (webView.pageState2.layoutMode == 3) {
                webView.highlightBounds.set((startRegionLeft + startRegionRight) / 2, startRegionTop, (endRegionLeft + endRegionRight) / 2, endRegionBottom);
            } else if (webView.pageState2.layoutMode == 2) {
                webView.highlightBounds.set(startRegionRight, (startRegionBottom + startRegionTop) / 2, endRegionLeft, (endRegionBottom + endRegionTop) / 2);
            } else {
                webView.highlightBounds.set(startRegionLeft, (startRegionBottom + startRegionTop) / 2, endRegionRight, (endRegionBottom + endRegionTop) / 2);
            }
            // Only the horizontal bounds are clamped: left to 0, and right to one less than
            // htmlUnitWidth.
            if (webView.highlightBounds.left < 0.0f) {
                webView.highlightBounds.left = 0.0f;
            }
            if (webView.highlightBounds.right > webView.htmlUnitWidth) {
                webView.highlightBounds.right = webView.htmlUnitWidth - 1;
            }
            int marginIndex = 0;
            while (marginIndex < selectionMargins.size()) {
                int lineLeft = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginLeft / webView.pixelScale);
                int lineTop = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginTop / webView.pixelScale);
                int lineRight = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginRight / webView.pixelScale);
                int lineBottom = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginBottom / webView.pixelScale);
                // The last touch counts as inside a line with 10 units of slack on every side. For
                // example, a line spanning x 100..200 still matches a touch at x 95. Only the
                // first matching line sends 1003 with its centre.
                if (lineLeft - 10 <= webView.lastTouchX && webView.lastTouchX <= lineRight + 10 && lineTop - 10 <= webView.lastTouchY && webView.lastTouchY <= lineBottom + 10) {
                    webView.tapInsideSelection = true;
                    Message message = webView.uiHandler.obtainMessage(1003);
                    message.arg1 = (lineLeft + lineRight) / 2;
                    message.arg2 = (lineTop + lineBottom) / 2;
                    webView.selectionWidth = lineRight - lineLeft;
                    webView.selectionHeight = lineBottom - lineTop;
                    webView.uiHandler.sendMessage(message);
                    break;
                }
                marginIndex++;
            }
            ReflowWebView.selectionChanged(webView, 1, referenceText, tmpSvg, "{{140,240},{235,253}};", circleSvg);
            Message paintMessage = webView.uiHandler.obtainMessage(1000);
            paintMessage.obj = selectionSvg;
            webView.uiHandler.sendMessage(paintMessage);
            // The busy and long-tap flags are set only after the selection and paint messages have
            // been queued.
            webView.isBusy = true;
            webView.longTapStarted = true;
            selectionMargins.clear();
        }
    }

    /**
     * An empty rectangle list is ignored. Every non-empty move marks the view busy, in reflow mode
     * and with the handle swapped.
     */
    public void ret_long_tab_move(String selectionRectangles, String referenceText, String handleType) {
        if (selectionRectangles.length() != 0) {
            webView.isBusy = true;
            webView.isReflowMode = true;
            webView.handleSwapped = true;
            String[] rectangles = selectionRectangles.split(";");
            int startRegionLeftX1;
            int startRegionTopY1;
            int startRegionRightX2;
            int startRegionBottomY2;
            int endRegionLeftX1;
            int endRegionTopY1;
            int endRegionRightX2;
            int endRegionBottomY2;
            if (webView.pageState2.layoutMode == 2) {
                ArrayList<Rect> rectangleObjects = new ArrayList<>();
                for (int selectionIndex = 0; selectionIndex < rectangles.length; selectionIndex++) {
                    int firstComma = rectangles[selectionIndex].indexOf(",");
                    int secondComma = rectangles[selectionIndex].indexOf(",", firstComma + 1);
                    int thirdComma = rectangles[selectionIndex].indexOf(",", secondComma + 1);
                    int fourthComma = rectangles[selectionIndex].indexOf(",", thirdComma + 1);
                    // Each rectangle reads as "{{1, L,R},{T,B}}" once split removes the ';'. Left
                    // sits between the first two commas, right between the second and third less
                    // the '}', top after ",{" up to the fourth comma, and bottom runs to the end
                    // less "}}". For example, "{{1, 10,50},{20,40}}" gives Rect(10, 20, 50, 40).
                    rectangleObjects.add(new Rect((int) Float.parseFloat(rectangles[selectionIndex].substring(firstComma + 1, secondComma)), (int) Float.parseFloat(rectangles[selectionIndex].substring(thirdComma + 2, fourthComma)), (int) Float.parseFloat(rectangles[selectionIndex].substring(secondComma + 1, thirdComma - 1)), (int) Float.parseFloat(rectangles[selectionIndex].substring(fourthComma + 1, rectangles[selectionIndex].length() - 2))));
                }
                int rectangleCount = rectangleObjects.size();
                // Merge the leading rectangles that lie on the same line as the first one.
                Rect rect = new Rect((Rect) rectangleObjects.get(0));
                for (int selectionIndex = 1; selectionIndex < rectangleCount; selectionIndex++) {
                    Rect rectangleObject = (Rect) rectangleObjects.get(selectionIndex);
                    int rectMiddle = (rect.bottom + rect.top) / 2;
                    int objectMiddle = (rectangleObject.bottom + rectangleObject.top) / 2;
                    // A rectangle joins the first line if one rectangle's vertical span contains
                    // the other's, or if each one's vertical middle falls inside the other's span.
                    // The scan stops at the first rectangle that fails both tests, so only the
                    // leading run is merged.
                    if ((rect.top > rectangleObject.top || rectangleObject.bottom > rect.bottom)
                            && (rectangleObject.top > rect.top || rect.bottom > rectangleObject.bottom)
                            && (rect.top >= objectMiddle || objectMiddle > rect.bottom || rectangleObject.top > rectMiddle || rectMiddle > rectangleObject.bottom)) {
                        break;
                    }
                    rect.union(rectangleObject);
                }
                startRegionLeftX1 = rect.left;
                startRegionRightX2 = rect.right - 1;
                startRegionTopY1 = rect.top;
                startRegionBottomY2 = rect.bottom;
                // Merge the trailing rectangles that lie on the same line as the last one.
                Rect lastRect = new Rect((Rect) rectangleObjects.get(rectangleCount - 1));
                for (int selectionIndex = rectangleCount - 2; selectionIndex >= 0; selectionIndex--) {
                    Rect rectangleObject = (Rect) rectangleObjects.get(selectionIndex);
                    int rectMiddle = (lastRect.bottom + lastRect.top) / 2;
                    int objectMiddle = (rectangleObject.bottom + rectangleObject.top) / 2;
                    // This mirrors the forward pass, walking back from the last rectangle so that
                    // only the trailing run is merged into the end line.
                    if ((lastRect.top > rectangleObject.top || rectangleObject.bottom > lastRect.bottom)
                            && (rectangleObject.top > lastRect.top || lastRect.bottom > rectangleObject.bottom)
                            && (lastRect.top > objectMiddle || objectMiddle > lastRect.bottom || rectangleObject.top > rectMiddle || rectMiddle > rectangleObject.bottom)) {
                        break;
                    }
                    lastRect.union(rectangleObject);
                }
                endRegionLeftX1 = lastRect.left - 1;
                endRegionTopY1 = lastRect.top;
                endRegionRightX2 = lastRect.right;
                endRegionBottomY2 = lastRect.bottom;
                rectangleObjects.clear();
            } else {
                // Outside layoutMode 2 nothing is merged: the start comes from the first rectangle
                // and the end from the last, using the same comma layout as above.
                int endRegionIndex = rectangles.length - 1;
                int firstComma = rectangles[0].indexOf(",");
                int secondComma = rectangles[0].indexOf(",", firstComma + 1);
                int thirdComma = rectangles[0].indexOf(",", secondComma + 1);
                int fourthComma = rectangles[0].indexOf(",", thirdComma + 1);
                startRegionLeftX1 = (int) Float.parseFloat(rectangles[0].substring(firstComma + 1, secondComma));
                startRegionRightX2 = (int) Float.parseFloat(rectangles[0].substring(secondComma + 1, thirdComma - 1));
                startRegionTopY1 = (int) Float.parseFloat(rectangles[0].substring(thirdComma + 2, fourthComma));
                startRegionBottomY2 = (int) Float.parseFloat(rectangles[0].substring(fourthComma + 1, rectangles[0].length() - 2));
                firstComma = rectangles[endRegionIndex].indexOf(",");
                secondComma = rectangles[endRegionIndex].indexOf(",", firstComma + 1);
                thirdComma = rectangles[endRegionIndex].indexOf(",", secondComma + 1);
                fourthComma = rectangles[endRegionIndex].indexOf(",", thirdComma + 1);
                endRegionLeftX1 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(firstComma + 1, secondComma));
                endRegionRightX2 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(secondComma + 1, thirdComma - 1));
                endRegionTopY1 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(thirdComma + 2, fourthComma));
                endRegionBottomY2 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(fourthComma + 1, rectangles[endRegionIndex].length() - 2));
            }
            webView.sourceStartRect.set(startRegionLeftX1, startRegionTopY1, startRegionRightX2, startRegionBottomY2);
            webView.endHandleRect.set(endRegionLeftX1, endRegionTopY1, endRegionRightX2, endRegionBottomY2);
            String circleSvg = "{{" + startRegionLeftX1 + "," + startRegionBottomY2 + "},{" + endRegionRightX2 + "," + endRegionBottomY2 + "}};";
            String selectionSvg = "{{" + startRegionLeftX1 + "," + startRegionRightX2 + "},{" + startRegionTopY1 + "," + startRegionBottomY2 + "}};";
            webView.pageText = referenceText;
            // The caller's text is kept in pageText, and selectionChanged receives the fixed "a"
            // in its place.
            ReflowWebView.selectionChanged(webView, 1, "a", circleSvg, "{{140,240},{235,253}};", selectionSvg);
            if (webView.pageState2.layoutMode == 3) {
                webView.highlightBounds.set((startRegionLeftX1 + startRegionRightX2) / 2, startRegionTopY1, (endRegionLeftX1 + endRegionRightX2) / 2, endRegionBottomY2);
            } else if (webView.pageState2.layoutMode == 2) {
                webView.highlightBounds.set(startRegionRightX2, (startRegionBottomY2 + startRegionTopY1) / 2, endRegionLeftX1, (endRegionBottomY2 + endRegionTopY1) / 2);
            } else {
                webView.highlightBounds.set(startRegionLeftX1, (startRegionBottomY2 + startRegionTopY1) / 2, endRegionRightX2, (endRegionBottomY2 + endRegionTopY1) / 2);
            }
            Message paintMessage = webView.uiHandler.obtainMessage(1000);
            paintMessage.obj = selectionRectangles;
            webView.uiHandler.sendMessage(paintMessage);
            Message moveMessage = webView.uiHandler.obtainMessage(1003);
            // A handleType of "0" moves the start handle, and any other value moves the end
            // handle. The anchor point follows the same per-layout edges as highlightBounds.
            if (webView.pageState2.layoutMode == 3) {
                if (handleType.equals("0")) {
                    moveMessage.arg1 = (startRegionLeftX1 + startRegionRightX2) / 2;
                    moveMessage.arg2 = startRegionTopY1;
                    webView.selectionWidth = startRegionRightX2 - startRegionLeftX1;
                    webView.selectionHeight = startRegionBottomY2 - startRegionTopY1;
                } else {
                    moveMessage.arg1 = (endRegionLeftX1 + endRegionRightX2) / 2;
                    moveMessage.arg2 = endRegionBottomY2;
                    webView.selectionWidth = endRegionRightX2 - endRegionLeftX1;
                    webView.selectionHeight = endRegionBottomY2 - endRegionTopY1;
                }
            } else if (webView.pageState2.layoutMode == 2) {
                if (handleType.equals("0")) {
                    moveMessage.arg1 = startRegionRightX2;
                    moveMessage.arg2 = (startRegionBottomY2 + startRegionTopY1) / 2;
                    webView.selectionWidth = startRegionRightX2 - startRegionLeftX1;
                    webView.selectionHeight = startRegionBottomY2 - startRegionTopY1;
                } else {
                    moveMessage.arg1 = endRegionLeftX1;
                    moveMessage.arg2 = (endRegionBottomY2 + endRegionTopY1) / 2;
                    webView.selectionWidth = endRegionRightX2 - endRegionLeftX1;
                    webView.selectionHeight = endRegionBottomY2 - endRegionTopY1;
                }
            } else if (handleType.equals("0")) {
                moveMessage.arg1 = startRegionLeftX1;
                moveMessage.arg2 = (startRegionBottomY2 + startRegionTopY1) / 2;
                webView.selectionWidth = startRegionRightX2 - startRegionLeftX1;
                webView.selectionHeight = startRegionBottomY2 - startRegionTopY1;
            } else {
                moveMessage.arg1 = endRegionRightX2;
                moveMessage.arg2 = (endRegionBottomY2 + endRegionTopY1) / 2;
                webView.selectionWidth = endRegionRightX2 - endRegionLeftX1;
                webView.selectionHeight = endRegionBottomY2 - endRegionTopY1;
            }
            webView.uiHandler.sendMessage(moveMessage);
        }
    }

    public void ret_anchorOnClick(String xPath, String xPointExpression, String xPointReference, String targetWindow, String href, String cfi) {
        ReflowWebView.anchorOnClick(webView, xPath, xPointExpression, xPointReference, targetWindow, href, cfi);
    }

    public void ret_invalid_input_tag_value(int inputType, String inputValue) {
        // Types 0, 1 and 2 map to the telephone, URL and e-mail messages, and any other type shows
        // nothing.
        if (inputType == 0) {
            // The short toast, without the value, is used only when the feature, bookmark mode and
            // a registered listener all hold. Otherwise the rejected value is shown on a second
            // line.
            if (AppConfig2.featureEnabled && ReaderState.isBookmarkMode && MessageHolder.getListener() != null) {
                Alerts.showToast(webView.context, R.string.msg_invalid_tel_retry);
            } else {
                Alerts.showShortText(webView.context, webView.context.getString(R.string.msg_invalid_tel_retry) + "\n(" + inputValue + ")");
            }
        } else if (inputType == 1) {
            if (AppConfig2.featureEnabled && ReaderState.isBookmarkMode && MessageHolder.getListener() != null) {
                Alerts.showToast(webView.context, R.string.msg_invalid_url_retry);
            } else {
                Alerts.showShortText(webView.context, webView.context.getString(R.string.msg_invalid_url_retry) + "\n(" + inputValue + ")");
            }
        } else if (inputType == 2) {
            if (AppConfig2.featureEnabled && ReaderState.isBookmarkMode && MessageHolder.getListener() != null) {
                Alerts.showToast(webView.context, R.string.msg_invalid_email_retry);
            } else {
                Alerts.showShortText(webView.context, webView.context.getString(R.string.msg_invalid_email_retry) + "\n(" + inputValue + ")");
            }
        }
    }

    public void ret_actionOnClick(String selectorPath, String eventType) {
        ReflowWebView.actionOnClick(webView, selectorPath, eventType);
    }

    public void ret_actionOnDoubleClick(String type, String name, String value) {
        ReflowWebView.actionOnDoubleClick(webView, type, name, value);
    }

    public void ret_OptionCssStyle() {
        webView.sendLayoutMessage();
    }

    public void ret_selectionPenBounds(int startElementIndex, int pointX, String cfi, String pointInfo, int positionPercent, String navigationUrl, String selectedText, String previousChapterText, int previousChapterPercent, String nextChapterText, String nextChapterPercent) {
        webView.onSelectionPenBounds(startElementIndex, pointX, cfi, pointInfo, positionPercent, navigationUrl, selectedText, previousChapterText, previousChapterPercent, nextChapterText, nextChapterPercent);
    }

    public void ret_html(String htmlHeight) {
        webView.setHtml(htmlHeight);
    }

    public void ret_getMediaInfos(String mediaInfos) {
        webView.setMediaInfos(mediaInfos);
    }

    /**
     * The ids are tried in order, and playback starts at the first "par" fragment whose id
     * matches. The method then returns, so at most one fragment is played per call.
     */
    public void ret_smil_clicked_element_id(String elementIds) {
        String[] ids = elementIds.split(";");
        for (int idIndex = 0; idIndex < ids.length; idIndex++) {
            for (int i = 0; i < webView.pendingHighlights.size(); i++) {
                if (((MediaFragment) webView.pendingHighlights.get(i)).tagName.equals("par")
                        && ((MediaFragment) webView.pendingHighlights.get(i)).elementId.equals(ids[idIndex])) {
                    webView.webViewDelegate.playFromFragment(i);
                    return;
                }
            }
        }
    }

    public void ret_smil_playback_active_list(String activeClassList) {
        // An empty list leaves the previous mapping in place.
        if (activeClassList.length() != 0) {
            webView.smilParMapping = activeClassList;
        }
    }

    public void ret_smil_fragment_attr(String fragmentDuration) {
    }

    public void ret_image_src_attr_for_fallback(String sourceArray) {
        String[] sources = sourceArray.split(";");
        for (int sourceIndex = 0; sourceIndex < sources.length; sourceIndex++) {
            if (sources[sourceIndex].length() != 0) {
                File bookFile = new File(webView.bookDir + "/" + webView.bookFileName);
                // Sources are resolved against the directory that holds the book file.
                String sourcePath = ReaderUtil.resolveRelativePath(sources[sourceIndex], bookFile.getParent() + "/");
                byte[] sourceBuffer;
                if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
                    // Under a non-default loader, files whose names start with "gdmm__" get no
                    // fallback.
                    if (new File(sourcePath).getName().startsWith("gdmm__")) {
                        continue;
                    }
                    sourceBuffer = FileUtil.readInternalBytes(sourcePath);
                } else {
                    // Spaces are escaped as %20 for the file URL and restored after the book
                    // directory prefix is stripped, which leaves an entry path relative to the
                    // book directory.
                    String entryPath = FileUtil.resolveSdcardPath(webView.context, ("file://" + sourcePath).replace(" ", "%20"), webView.bookDir).replace(webView.bookDir + "/", "").replace("%20", " ");
                    sourceBuffer = FileUtil.readDrmFileBytes(webView.getSpineOpfDir(), entryPath, webView.pageState2.keyA, webView.pageState2.keyB, webView.pageState2.keyC, webView.context);
                }
                if (sourceBuffer != null) {
                    Point size = ReaderUtil.getImageSize(sourcePath, sourceBuffer);
                    // Images that cannot be decoded get an SVG replacement.
                    if (size.x < 1 && size.y < 1) {
                        String svgStr = webView.webViewDelegate.getSvgText(sourcePath);
                        if (svgStr.length() > 0) {
                            Reference reference = new Reference();
                            reference.source = sources[sourceIndex];
                            reference.svgText = svgStr;
                            // The list is created on first use and is not cleared here, so entries
                            // build up across calls.
                            if (webView.references == null) {
                                webView.references = new ArrayList<>();
                            }
                            webView.references.add(reference);
                        }
                    }
                }
            }
        }
        // Message 3000 is sent whenever the list is non-empty, including when every entry came
        // from an earlier call.
        if (webView.references != null && webView.references.size() > 0) {
            webView.uiHandler.sendEmptyMessage(3000);
        }
    }

    public void ret_mathjax_load_finished(int loadState) {
        webView.notifyPageChanged(loadState);
    }

    public void ret_mathml_request_save_file(int pos, String hash, int requestMode, int optionCode) {
        webView.requestMathmlSaveFile(pos, hash, requestMode, optionCode);
    }

    public void ret_mathml_reuse_image() {
    }

    public void ret_make_book_mark_range_for_return(String bookmarkRangeAnchor) {
        webView.loadPageInfo(bookmarkRangeAnchor);
    }

    public void ret_make_book_mark_range_for_reflow(String bookmarkRangePosition) {
        webView.makeBookMarkRangeForReflow(bookmarkRangePosition);
    }

    public void ret_mathml_conversion_completed(int successCount) {
        ReflowWebView.mathmlConversionCompleted(webView, successCount);
    }

    public void ret_mathml_class_conversion_completed() {
        webView.uiHandler.sendEmptyMessage(317);
    }

    public void ret_mathml_check_class(int conversionState) {
        // Only state 1 sends 316. Every other state sends 317, the same message used for a
        // completed class conversion.
        if (conversionState == 1) {
            webView.uiHandler.sendEmptyMessage(316);
        } else {
            webView.uiHandler.sendEmptyMessage(317);
        }
    }

    public void ret_checkReplaceCss() {
        // The highlight flag works once: the first call clears it and applies the replaced CSS,
        // and later calls send 2011 instead.
        if (webView.isHighlightEnabled) {
            webView.isHighlightEnabled = false;
            webView.webViewDelegate.applyReplacedCss();
            return;
        }
        webView.uiHandler.sendEmptyMessage(2011);
    }

    public void ret_svg_text_completed() {
        webView.uiHandler.sendEmptyMessage(150);
    }
}
