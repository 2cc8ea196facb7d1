/*
 * Applies a value picked in a highlight color chooser to the highlight the view last targeted. The
 * value is checked against the accepted styles, and the highlight is matched to its bookmark entry
 * by text. The style is then written into the drawing layer, the view, the last-used preference
 * and the stored annotation, and the page is re-rendered through the delegate. When sync is
 * switched on, the record is also sent to the sync target. Selection and drag state are reset at
 * the end whether or not anything changed.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.highlight.HighlightColorListener;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.util.AnnotationCodec;

class HighlightStyleSetter implements HighlightColorListener {
	final ReflowWebView view;
	
	HighlightStyleSetter(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void onColorSelected(int color) {
		// Only 0 through 5, 100 and 200 are accepted, each mapping to itself; any other value
		// leaves -1, which skips every update below, e.g. 7 gives -1.
		int highlightStyle = -1;
		switch (color) {
		case 100:
			highlightStyle = 100;
			break;
		case 200:
			highlightStyle = 200;
			break;
		case 0:
			highlightStyle = 0;
			break;
		case 1:
			highlightStyle = 1;
			break;
		case 2:
			highlightStyle = 2;
			break;
		case 3:
			highlightStyle = 3;
			break;
		case 4:
			highlightStyle = 4;
			break;
		case 5:
			highlightStyle = 5;
			break;
		default:
			break;
		}

		// lastHighlightId indexes highlightManager.layers; a negative id means no highlight is
		// targeted.
		if (view.lastHighlightId >= 0 && highlightStyle != -1) {
			// The layer's highlightText is the key used to find the matching entry in
			// bookmarkList.
			int bookmarkIndex = view.findHighlightIndexByKey(view.highlightManager.layers
					.get(view.lastHighlightId).highlightText);

			// Without a matching bookmark entry nothing is restyled, saved or synced.
			if (bookmarkIndex != -1) {
				view.highlightManager.layers.get(view.lastHighlightId).highlightStyle = highlightStyle;

				// With a snapshot bitmap present, clearing every rect's cachedBitmap makes them
				// redraw in the new style on the next invalidate; without one, the layer's pen
				// colors are refreshed in place.
				if (view.snapshotBitmap != null) {
					for (int j = 0, count = view.highlightManager.layers
							.get(view.lastHighlightId).highlightRects.size(); j < count; j++) {
						
						view.highlightManager.layers.get(view.lastHighlightId).highlightRects.get(j).cachedBitmap = null;
					}
					view.webView.postInvalidate();
				} else {
					view.highlightManager.layers.get(view.lastHighlightId).updatePenColors();
				}

				// The style is kept on the view and as the last-used color preference, in addition
				// to the annotation saved below.
				view.highlightColor = highlightStyle;
				PreferenceStore.setLastUsedHighlightColor(view.context, highlightStyle);
				final AnnotationRecord annotation = view.bookmarkList.get(bookmarkIndex);
				annotation.highlightStyle = highlightStyle;
				view.bookmarkStore.save(annotation);
				view.webViewDelegate.showPageAt(view.webView, view.highlightManager.layers.get(
						view.lastHighlightId).highlightText, highlightStyle);
				
				// Syncing needs all three: AppConfig2.enabled, ReaderState.isNightMode and a
				// non-null sync target.
				if (AppConfig2.enabled && ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
					AnnotationRecord record = view.bookmarkStore.find(view.pageState2, ReaderState2.contentPath);
					
					String kind = "";
					// Non-empty selection text forces kind 1, so such a record always takes the
					// underlineKind branch.
					if ( record.selectionText.length() > 0 ) {
						record.kind = 1;
					}
					
					// Kind 0 is encoded with highlightKind and sent as a SyncBookmark; kind 1 with
					// underlineKind as a SyncHighlight. Any other kind sends nothing.
					if ( record.kind == 0 ) {
						kind = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.highlightKind, view.pageState2.spineIndex, record.anchorNodeId, record.anchorOffset, record.focusNodeId, record.focusOffset, record.extraData);
						SyncBookmark bookmark = new SyncBookmark(kind, record.penDate, highlightStyle, record.selectionText, record.memoText);
						SyncRegistry.syncTarget.removeBookmarkObserver(bookmark);
					} else if ( record.kind == 1 ) {
						kind = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.underlineKind, view.pageState2.spineIndex, record.anchorNodeId, record.anchorOffset, record.focusNodeId, record.focusOffset, record.extraData);
						SyncHighlight highlight = new SyncHighlight(kind, record.penDate, highlightStyle, record.selectionText, record.memoText, record.selectionText);
						SyncRegistry.syncTarget.removeHighlightObserver(highlight);	
					}
				}
			}
		}
		// Reached on every call, including rejected colors, so the selection is always cleared.
		view.clearNativeSelection();
		view.dragMode = false;
		view.isSelecting = false;
	}
}
