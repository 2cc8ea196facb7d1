/*
 * Maps a menu action number to calls on the captured ReflowWebView and shares that view's state:
 * pageText, downTouchY, highlightBounds and its handlers. Action 1 pops the selection menu, 2
 * shows the annotation, and 3 opens or requests a memo. Most actions end with sendPageMessage, 0
 * after the memo path and 1 after the others, and every call then clears dragMode and
 * isReflowMode.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Rect;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.highlight.HighlightActionListener;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.util.Alerts;

/**
 * Menu callback for one highlight or selection; the constructor arguments are passed on to the
 * popup and the memo editor.
 */
class SelectionActionListener implements HighlightActionListener {
	final AnnotationRecord annotation;
	/**
	 * In action 3, true means the annotation is looked up as an existing highlight by uuid; false
	 * sends the position handler a message instead.
	 */
	final boolean flag;
	final Rect bounds;
	final String text;
	final String noteText;
	final ReflowWebView view;
	
	SelectionActionListener(ReflowWebView view, boolean flag, AnnotationRecord annotation, Rect bounds, String text, String noteText) {
		this.view = view;
		this.flag = flag;
		this.annotation = annotation;
		this.bounds = bounds;
		this.text = text;
		this.noteText = noteText;
	}
	
	@Override
	public void onAction(int action) {
		switch (action) {
		// The popup is shown only when beginLongPress accepts this.flag.
		case 1:
			if (view.beginLongPress(this.flag)) {
				view.presentSelectionPopup(this.annotation, this.bounds, this.text, this.noteText, this.flag);
			}
			break;
		case 2:
			// The memo and bookmark actions are refused while reflowFlag is set. The break still
			// reaches the state reset at the end of the method.
			if (view.reflowFlag) {
				Alerts.showToast(view.context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
				view.highlightHandler2.dismiss();
				break;
			}
			
			view.showAnnotation(this.annotation);
			view.sendPageMessage(1);
			view.webView.postInvalidate();
			break;
		case 3:
			if (view.reflowFlag) {
				Alerts.showToast(view.context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
				view.highlightHandler2.dismiss();
				break;
			}
			// If the highlight is not found (index -1), only page message 0 is sent and no memo
			// opens.
			if (this.flag) {
				// The key is the annotation's uuid, and the same uuid is later passed to openMemo.
				int index = view.findHighlightIndexByKey(annotation.uuid);
				if (index == -1) {
					view.sendPageMessage(0);
					break;
				}
				
				// The index found for the uuid is used directly as the layer index, and the cast
				// expects that layer to be a PenLayer.
				PenLayer layer = (PenLayer) view.highlightManager.layers.get(index);

				// In draw mode 1 the memo editor starts from the highlighted text; otherwise it
				// starts from the saved memo.
				if (layer.drawMode == 1) {
					view.pageText = annotation.selectionText;
				} else {
					view.pageText = annotation.memoText;
				}
				// This assumes the layer has at least one rect. The bounds run from the left of
				// the first rect to the right of the last, and the vertical values are midpoints.
				// For example, top 100 and bottom 140 give 120, then each value is divided by
				// pixelScale.
				final int highlightCount = layer.highlightRects.size(); 
				final int startLeft = layer.highlightRects.get(0).left;
				final int startBottom = layer.highlightRects.get(0).bottom;
				final int startTop = (startBottom 
					+ layer.highlightRects.get(0).top) / 2;
				
				final int endRight = layer.highlightRects.get(highlightCount-1).right;
				final int endBottom = layer.highlightRects.get(highlightCount-1).bottom;
				final int endTop = (endBottom
					+ layer.highlightRects.get(highlightCount-1).top) / 2;
				
				// Each coordinate is divided by pixelScale before it is stored. Example: with
				// pixelScale 2, a left of 100 becomes 50.
				view.highlightBounds.set(startLeft/view.pixelScale, startTop/view.pixelScale
					, endRight/view.pixelScale, endTop/view.pixelScale);
				
				// Both position arguments take the touch's downTouchY; false and the uuid are
				// passed along with the chosen starting text.
				view.openMemo((int) view.downTouchY, (int) view.downTouchY
					, false, view.pageText, annotation.uuid);
			} else {
				// Without a highlight, the memo request goes through positionHandler: obj carries
				// pageText, and both arg1 and arg2 carry downTouchY, matching the openMemo call
				// above.
				Message msg = view.positionHandler.obtainMessage();
				msg.obj = view.pageText;
				msg.arg1 = (int) view.downTouchY;
				msg.arg2 = (int) view.downTouchY;
				view.positionHandler.sendMessage(msg);
			}
			// Both the highlight path and the plain-selection path send page message 0 here; the
			// not-found path already sent it before breaking.
			view.sendPageMessage(0);		
			break;
		// Actions 4 to 7 work on view.pageText, not on the fields captured by this listener.
		case 4:
			view.webViewDelegate.loadPageContent(10, view.pageText, false);
			view.sendPageMessage(1);
			break;
		case 5:
			view.sendNoteOption(view.pageText, false);
			view.sendPageMessage(1);
			break;
		case 6:
			view.showLoadingState(view.pageText, false);
			view.sendPageMessage(1);
			break;
		case 7:
			view.copyToClipboard(view.pageText);
			view.sendPageMessage(1);
			break;
		}
		// Runs for every action value, including unknown ones.
		view.dragMode = false;
		view.isReflowMode = false;
	}
}
