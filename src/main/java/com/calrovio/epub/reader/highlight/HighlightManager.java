/*
 * Keeps the PenLayer overlays for highlights, memos and bookmarks on the reader's web view and
 * answers hit tests against them. addLayer attaches each layer's penContainer to the web view and
 * appends the layer, so a layer index is its list position and shifts when removeLayer deletes an
 * earlier one. The hit tests walk the list from the end, so the most recently added layer wins.
 * Positions are mapped in one of two ways: under page config 4 with a non-3 format, scroll offsets
 * are subtracted; otherwise the offset of the current page is. The scale stored by addLayer is
 * also used by findOverlappingHighlight and findItemOnPage, so those depend on a layer having been
 * added first.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.ReflowWebViewBase;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class HighlightManager implements ActionCallback {
	private Context context = null;
	protected ReflowWebViewBase webView = null;
	public ArrayList<PenLayer> layers = new ArrayList<PenLayer>();
	/**
	 * Zero until the first addLayer call, and findOverlappingHighlight and findItemOnPage multiply
	 * by it.
	 */
	private float scale = 0;
	private ActionCallback listener;
	public boolean memosShown = false;

	public HighlightManager(Context context, ReflowWebViewBase webView) {
		this.context = context;
		this.webView = webView;
	}
	
	/**
	 * Only drawMode 1 layers are tested, against their pageRect. Returns the layer index, or -1.
	 */
	public int findLayerAt(float x, 
			float y, BookInfo bi, int pageWidth, int pageHeight, float scale) {
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (((PenLayer) layers.get(i)).drawMode==1) {
				int left 	= ((PenLayer)layers.get(i)).pageRect.left;
				int top 	= ((PenLayer)layers.get(i)).pageRect.top;
				int right 	= ((PenLayer)layers.get(i)).pageRect.right;
				int bottom 	= ((PenLayer)layers.get(i)).pageRect.bottom;
				float baseWidth = pageWidth;
				float baseHeight = pageHeight;

				// writing mode 3 pages vertically
				if (PreferenceStore.getPageConfig(context) == 4 && bi.epubFormat != 3) {
					if (bi.epubFormat!=3) {
						int scrollY = webView.getScrollY();
						if (bottom >= scrollY) {
							if (((int) (baseHeight*scale)+scrollY) >= top) {
								if (bottom <= (webView.getContentHeight() * webView.getScale())) {
									left 	= left 	- webView.getScrollX();
									right 	= right - webView.getScrollX();
									top 	= top 	- scrollY;
									bottom 	= bottom- scrollY;
								} else {
									continue;
								}
							} else {
								continue;
							}
						} else {
							continue;
						}
					}
				} else {
					// Format 3 pages stack vertically, so the page offset comes off top/bottom;
					// otherwise it comes off left/right. Example: page 3, width 400, scale 1 gives
					// an offset of 800, so a left edge of 850 becomes 50.
					if (bi.epubFormat==3) {
						int vOffset = (int) (baseHeight*(bi.page-1) * scale);
						top 	= top	- (vOffset);
						bottom 	= bottom- (vOffset);
					} else {
						int vOffset = (int) (baseWidth*(bi.page-1) * scale);
						left 	= left 	- (vOffset);
						right 	= right	- (vOffset);
					}
					if (bottom > (int) (baseHeight*scale)) {
						continue; // The layer is not on the same page as the touch event
					}
				}
				
				// Edges are exclusive, so a touch exactly on a border misses, and a rect still
				// above the page after mapping is skipped.
				if (top >= 0 && bottom >= 0) {
					if (x > left && x < right) {
						if (y > top && y < bottom) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Layer type 0 builds its display key from the book fields plus memo; other types use
	 * displayText as given. Updates the shared scale and memosShown and returns the new layer's
	 * index.
	 */
	public int addLayer(String text, BookInfo bi, int pageWidth, int pageHeight, 
			int layerType, String memo, String displayText,
			int drawMode, int myColor, int style, float scale, int stroke, int top, boolean memoShown) {
		
		this.scale = scale;
		this.memosShown = memoShown;
		String displayTxt = "";
		
		if (layerType==0) {
			// Semicolon-terminated record, the pen row key: company,login,book,spine,memo.
			displayTxt = bi.companyId+","+bi.loginId+","+bi.bookId+","+bi.spineIndex+","+memo+";";
		} else {
			displayTxt = displayText;
		}
		
		PenLayer tempLayer = new PenLayer(context,pageWidth,pageHeight,text,bi.page,
				this.scale, displayTxt, drawMode, bi.epubFormat, myColor, style, stroke, 
				webView.getScrollX(), webView.getScrollY(), top, memoShown);
		tempLayer.setOnMemoIconClickListener(this);
		webView.addView(tempLayer.penContainer);
		// Runs after the container is attached to the web view and before the layer is listed, so
		// hit tests never see a layer without computed rects.
		tempLayer.computeHighlights();
		layers.add(tempLayer);
		
		return layers.size()-1;
	}

	/**
	 * The first row of text gives left, right, top and bottom as dp strings, converted to px with
	 * the stored scale. Every highlight segment of each non-bookmark layer is shifted by its layer
	 * offset, and both rects are wrapped modulo the page size (1250 with width 400 becomes 50). An
	 * overlap is found when an edge of one rect lies strictly inside the other's span on both
	 * axes. Empty text returns an empty record.
	 */
	public AnnotationRecord findOverlappingHighlight(String text, 
			int wm, int pageWidth, int pageHeight, int siStartX, int dbStartX) {
		
		AnnotationRecord ar = new AnnotationRecord();
		RecordList rl = new RecordList(text);
		
		if (rl.getSize()!=0) {
			
			int layerTL = 0;
			int layerTT = 0;
			int layerTR = 0;
			int layerTB = 0;
			
			// Scrolled layout: the new rect is shifted by the start offsets before wrapping, so
			// both rects share per-page coordinates.
			if (PreferenceStore.getPageConfig(context) == 4 && wm != 3) {
				int layerL = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(0),context,scale);
				int layerR = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(1),context,scale);
				int layerT = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(2),context,scale);
				int layerB = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(3),context,scale);
				layerTL = (layerL+siStartX)%pageWidth;
				layerTR	= (layerR+siStartX)%pageWidth;
				layerTT	= (layerT+dbStartX)%pageHeight;
				layerTB	= (layerB+dbStartX)%pageHeight;
			} else {
				layerTL = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(0),context,scale);
				layerTR = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(1),context,scale);
				layerTT = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(2),context,scale);
				layerTB = DeviceUtils.dpStringToPx(rl.getRow(0).getPart(3),context,scale);
			}
			
			boolean overlap = false;
			int layerHit = -1;
			
			// Newest layer first; the flag at the end breaks the outer loop after the first hit.
			for (int i=layers.size()-1;i>=0;i--) {
				
				PenLayer pl = ((PenLayer)layers.get(i));
				
				if (pl.drawMode==2) {
					continue;
				} 
				
				ArrayList highlights = pl.highlightRects;
				
				for (int j=0;j<highlights.size();j++) {
					
					int pL = ((AnnotationSegment)highlights.get(j)).left + pl.offsetX;
					int pR = ((AnnotationSegment)highlights.get(j)).right + pl.offsetX;
					int pT = ((AnnotationSegment)highlights.get(j)).top + pl.offsetY;
					int pB = ((AnnotationSegment)highlights.get(j)).bottom + pl.offsetY;
					
					int pTL = pL%pageWidth;
					int pTR	= pR%pageWidth;
					int pTT	= pT%pageHeight;
					int pTB	= pB%pageHeight;
					
					if ((layerTL > pTL) && (layerTL < pTR)) {
						if ((layerTT > pTT) && (layerTT < pTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
						if ((layerTB > pTT) && (layerTB < pTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
					}
					
					if ((layerTR > pTL) && (layerTR < pTR)) {
						if ((layerTT > pTT) && (layerTT < pTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
						if ((layerTB > pTT) && (layerTB < pTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
					}
					
					if ((pTL > layerTL) && (pTL < layerTR)) {
						if ((pTT > layerTT) && (pTT < layerTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
						if ((pTB > layerTT) && (pTB < layerTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
					}
					
					if ((pTR > layerTL) && (pTR < layerTR)) {
						if ((pTT > layerTT) && (pTT < layerTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
						if ((pTB > layerTT) && (pTB < layerTB)) {
							overlap = true;
							layerHit = i;
							break;
						}
					}
				}
				if (overlap==true) {
					break;
				}
			}
			
			if (overlap==true) {
				ar.foundOverlap = true;
				ar.layerIndex = layerHit;
				PenLayer pl = ((PenLayer)layers.get(layerHit));
				RecordList h = new RecordList(pl.highlightText);
				// Anchor, focus and memo are filled only when the hit layer's text holds exactly
				// one record; otherwise only foundOverlap and layerIndex are set.
				if (h.getSize()==1) {
					ar.anchorNodeId = h.getRow(0).getPart(0);
					ar.anchorOffset = h.getRow(0).getInt(1);
					ar.focusNodeId = h.getRow(0).getPart(2);
					ar.focusOffset = h.getRow(0).getInt(3);
					ar.memoText = h.getRow(0).getPart(4);
				}
			}
		}
		return ar;
	}
	
	/**
	 * The page size used is the height unless page config is 4 or wm is 3, in which case the width
	 * is used. highlightText must parse as a double, or Double.parseDouble throws
	 * NumberFormatException. On a page match, the first row of selection fills the bookmark
	 * fields.
	 */
	public BookmarkItem findItemAtPosition(String highlightText, 
			int pageWidth, int pageHeight, int wm, int touchedPage, String selection) {
		
		BookmarkItem bi = new BookmarkItem();
		int baseDimension = 0;
		
		if (PreferenceStore.getPageConfig(context) != 4 && wm != 3) {
			baseDimension = pageHeight;
		} else {
			baseDimension = pageWidth;
		}
		if (ReaderUtil.computePageCount(Double.parseDouble(highlightText), baseDimension)==touchedPage) {
			RecordList rl = new RecordList(selection);
			bi.found = true;
			bi.companyId = rl.getRow(0).getPart(0);
			bi.loginId = rl.getRow(0).getPart(1);
			bi.bookId = rl.getRow(0).getPart(2);
			bi.spineIndex = rl.getRow(0).getInt(3);
			bi.bookmarkDate = rl.getRow(0).getPart(4);
		}
		
		return bi;
	}

	/**
	 * selection holds an "x,y" start offset. Each row's float part 1 (x) or part 3 (y) plus that
	 * offset, times scale, is tested against the touched page's bounds, both ends inclusive.
	 * Example: page 2 with width 400 covers 400 to 800, so x 150 plus start 300 at scale 1 gives
	 * 450 and counts. The first hit copies coord's first row into the result.
	 */
	public BookmarkItem findItemOnPage(String highlightText, String selection,
			int pageWidth, int pageHeight, int touchedPage, int wm, String coord) {
		
		BookmarkItem bi = new BookmarkItem();
		
		RecordList rl = new RecordList(highlightText);
		int size = rl.getSize();
		String[] startPos = selection.split(",");

		int pageLeft 	= (touchedPage-1) * pageWidth;
		int pageRight 	= pageLeft + pageWidth;
		int pageTop 	= (touchedPage-1) * pageHeight;
		int pageBottom 	= pageTop + pageHeight;

		boolean tapInRange = false;
	    
        for (int i = 0; i < size; i++) {
			if (PreferenceStore.getPageConfig(context) != 4 && wm != 3) {
				int startX = (int)((rl.getRow(i).getFloat(1)+Integer.parseInt(startPos[0])) * scale);
				if (startX >= pageLeft && startX <= pageRight) {
					tapInRange = true;
					break;
				}
			} else {
				int startY = (int)((rl.getRow(i).getFloat(3)+Integer.parseInt(startPos[1])) * scale);
				if (startY >= pageTop && startY <= pageBottom) {
					tapInRange = true;
					break;
				}
			}
		}
			
		if (tapInRange == true) {
			RecordList ts = new RecordList(coord);
			bi.found = true;
			bi.companyId = ts.getRow(0).getPart(0);
			bi.loginId = ts.getRow(0).getPart(1);
			bi.bookId = ts.getRow(0).getPart(2);
			bi.spineIndex = ts.getRow(0).getInt(3);
			bi.bookmarkDate = ts.getRow(0).getPart(4);
		}
		return bi;
	}
	
	/**
	 * Views are detached first, because once the list is cleared nothing references the containers
	 * to remove them from the web view.
	 */
	public void clearLayers() {
		removeAllLayerViews();
		layers.clear();
	}
	
	/**
	 * Later layers move down one index, so indexes held by callers go stale.
	 */
	public void removeLayer(int index) {
		PenLayer pl = ((PenLayer)layers.get(index));
		webView.removeView(pl.penContainer);
		layers.remove(index);
	}

	/**
	 * setListener must be called before any layer reports an action.
	 */
	@Override
	public void onAction(int event, int layerIndex, String choice) {
		listener.onAction(event, layerIndex, choice);
	}
	
	public void setListener(ActionCallback l) {
		listener = l;
	}

	/**
	 * Only the first layer whose highlightText equals data is removed.
	 */
	public void removeLayerById(String data) {
		for (int i=0;i<layers.size();i++) {
			if (data.equals(((PenLayer)layers.get(i)).highlightText)) {
				removeLayer(i); break;
			}
		}
	}

	/**
	 * 是否命中高亮
	 * */
	public int findLayerForDrag(float x, float y, 
			BookInfo bi, 
			int pageWidth, 
			int pageHeight, 
			float scale) {
		// Same mapping and strict-edge test as findLayerAt, but it tests each highlight segment of
		// every layer whatever its drawMode. A segment that fails is skipped while the layer's
		// other segments are still tried.
		for (int i = layers.size() - 1; i >= 0; i--) {
			int rects = ((PenLayer)layers.get(i)).highlightRects.size();
			for (int j=0;j<rects;j++) {
				int left 	= ((AnnotationSegment) ((PenLayer)layers.get(i)).highlightRects.get(j)).left;
				int top 	= ((AnnotationSegment) ((PenLayer)layers.get(i)).highlightRects.get(j)).top;
				int right 	= ((AnnotationSegment) ((PenLayer)layers.get(i)).highlightRects.get(j)).right;
				int bottom 	= ((AnnotationSegment) ((PenLayer)layers.get(i)).highlightRects.get(j)).bottom;
				float baseWidth = pageWidth;
				float baseHeight = pageHeight;
				
				if (PreferenceStore.getPageConfig(this.context) == 4 && bi.epubFormat != 3) {
					if (bi.epubFormat!=3) {
						int scrollY = webView.getScrollY();
						if (bottom >= scrollY) {
							if (((int) (baseHeight*scale)+scrollY) >= top) {
								if (bottom <= (webView.getContentHeight() * webView.getScale())) {
									left 	= left 	- webView.getScrollX();
									right 	= right - webView.getScrollX();
									top 	= top 	- scrollY;
									bottom 	= bottom- scrollY;
								} else {
									continue;
								}
							} else {
								continue;
							}
						} else {
							continue;
						}
					}
				} else {
					if (bi.epubFormat==3) {
						int vOffset = (int) (baseHeight*(bi.page-1) * scale);
						top 	= top	- (vOffset);
						bottom 	= bottom- (vOffset);
					} else {
						int vOffset = (int) (baseWidth*(bi.page-1) * scale);
						left 	= left 	- (vOffset);
						right 	= right	- (vOffset);
					}
					if (bottom > (int) (baseHeight*scale)) {
						continue; // 高亮范围并不在当前页
					}
				}
				
				if (top >= 0 && bottom >= 0) {
					if (x > left && x < right) {
						if (y > top && y < bottom) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Detaches only containers that are currently children of the web view; the layer list is left
	 * unchanged.
	 */
	public void removeAllLayerViews() {
		for (int i=0;i<layers.size();i++) {
			PenLayer pl = ((PenLayer)layers.get(i));
			int childCount = webView.getChildCount();
			for (int j=0;j<childCount;j++) {
				if (webView.getChildAt(j) == pl.penContainer) {
					webView.removeView(pl.penContainer);
				}
			}
		}
	}

	/**
	 * Redraws happen only on the change from hidden to shown, so repeated calls do nothing.
	 */
	public void showMemos() {
		if (memosShown==false) {
			memosShown = true;
			int s = layers.size();
			for (int i=0;i<s;i++) {
				((PenLayer)layers.get(i)).redraw();
			}
		}
	}
	
	/**
	 * Only the containers' children are removed; the layers stay listed, so showMemos can redraw
	 * them.
	 */
	public void hideMemos() {
		if (memosShown==true) {
			memosShown = false;
			int s = layers.size();
			for (int i=0;i<s;i++) {
				((PenLayer)layers.get(i)).penContainer.removeAllViews();
			}
		}
	}
	
	/**
	 * drawMode 2 marks a bookmark; only the first one found is removed.
	 */
	public void removeBookmark() {
		for (int i=0;i<layers.size();i++) {
			if (((PenLayer)layers.get(i)).drawMode==2) {
				removeLayer(i);
				break;
			}
		}
	}
	
	/**
	 * Returns 1 if any drawMode 2 layer exists, else 0.
	 */
	public int hasBookmark() {
		int bookmark = 0;
		for (int i=0;i<layers.size();i++) {
			if (((PenLayer)layers.get(i)).drawMode==2) {
				bookmark = 1;
				break;
			}
		}
		return bookmark;
	}
}
