/*
 * Computes highlight rectangles for a page without drawing them: computeLayout parses rows of id
 * and left, right, top, bottom from highlightJson, scales them, rotates them for top-to-bottom
 * text (writing mode 3) and shifts them either by the layer offset or by the pages before the
 * current one, leaving the result in highlightRects. computeLayout must run before highlightRects
 * is read. addPenLayout places pen views and applies the same kind of page shift through layout
 * offsets instead of through the rectangles.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.opf.RecordList;

import java.util.ArrayList;

// SelectionPenLayer turns the highlight records into positioned rectangles.
public class SelectionPenLayer extends PositionedLayout {
	private Context context = null;
	private LayoutInflater inflater = null;
	public SelectionPenLayer penContainer = null;
	private AnnotationSegment selectionBounds = null;
	/**
	 * Set by computeLayout; null until it runs.
	 */
	public ArrayList highlightRects = null; 
	private int writingMode = 1;
	private int pageHeight = 0;
	/**
	 * Read only for the TTB page shift in computeLayout.
	 */
	private int columnSpacing = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private String highlightJson = "";
	private int pageNumber = 0;
	private float scale = 0;
	private int lineStyle = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	
	
	public SelectionPenLayer(Context context, int width, int height, String json, int pageNum, float pageScale, 
			int mode, int pgHeight, int columnSpace, int style, int x, int y) {
		super(context);
		this.context = context;
		this.viewWidth = width;
		this.viewHeight = height;
		this.highlightJson = json;
		this.pageNumber = pageNum;
		this.scale = pageScale;
		this.writingMode = mode;
		this.pageHeight = pgHeight;
		this.columnSpacing = columnSpace;
		this.lineStyle = style;
		offsetX = x;
		offsetY = y;
	}

	
	public SelectionPenLayer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	
	/**
	 * Only "pen_color" inflates a view; any other type, null included, returns null.
	 */
	private LinearLayout createPenLayout(String viewType) {
		LinearLayout result = null;

		if (viewType == null)
			viewType = "";
		
		if (viewType.equals("pen_color")) {
			result = (LinearLayout)inflater.inflate(R.layout.selection_pen_color, null);
		}
		return result;
	}
	
	
	private void addPenLayout(String viewType, int l, int t, int w, int h) {
		LinearLayout result = createPenLayout(viewType);
		penContainer.addView(result);
		PositionedLayoutParams params = (PositionedLayoutParams)result.getLayoutParams();

		// Set the highlight position within the view.
		if ((PreferenceStore.getPageConfig(context) == 4) && (writingMode != 3)) {
			// Shift by the layer offset.
			if (writingMode == 3) {
				params.offsetX = offsetX + l;
				params.offsetY = t;
			} else {
				params.offsetX = l;
				// With page config 4 and no TTB the pen stays at l and moves down by the layer's
				// offsetY.
				params.offsetY = offsetY + t;
			}
		} else {
			// Shift by the pages before the current one.
			if (writingMode == 3) {
				params.offsetX = l;
				params.offsetY = (viewHeight * (pageNumber - 1)) + t;
			} else {
				// Example: viewWidth 1080, pageNumber 3 and l 50 give offsetX 2210.
				params.offsetX = (viewWidth * (pageNumber - 1)) + l;
				params.offsetY = t;
			}
		}
		params.width = w;
		params.height = h;
		result.setLayoutParams(params);
	}
	
	
	/**
	 * Uses the same row format as PenLayer: an id, then left, right, top, bottom multiplied by
	 * scale.
	 */
	private ArrayList parseHighlights() {
	    int viewWidthLimit = viewWidth;
	    int viewHeightLimit = viewHeight;
		ArrayList highlights = new ArrayList();
		RecordList rl = new RecordList(highlightJson);
		int highlightsCount = rl.getSize();
		ArrayList viewRects = new ArrayList();
		
		if (highlightsCount != 0) {
			if (writingMode == 3) {				
				// Change the device width and height for TTB mode.
				viewWidthLimit = viewHeight;
				viewHeightLimit = viewWidth;
				
				for (int i = 0; i < highlightsCount; i++) {
					AnnotationSegment r = new AnnotationSegment();
					r.id = rl.getRow(i).getPart(0);
					float rL = rl.getRow(i).getFloat(1);
					float rR = rl.getRow(i).getFloat(2);
					float rT = rl.getRow(i).getFloat(3);
					float rB = rl.getRow(i).getFloat(4);
										
					// Mirror non-negative positions for TTB mode.
					rR = (rR < 0) ? rR : pageHeight - rR;
					rL = (rL < 0) ? rL : pageHeight - rL;
					int l = (int)(rT * scale);
					int r1 = (int)(rB * scale);
					int t = (int)(rR * scale);
					int b = (int)(rL * scale);

					r.left = l;
					r.right = r1;
					r.top = t;
					r.bottom = b;
					highlights.add(r);
				}
			} else {
				for (int i = 0; i < highlightsCount; i++) {
					AnnotationSegment r = new AnnotationSegment();
					r.id = rl.getRow(i).getPart(0);
					int l = (int)(Float.parseFloat(rl.getRow(i).getPart(1)) * scale);
					int r1 = (int)(Float.parseFloat(rl.getRow(i).getPart(2)) * scale);
					int t = (int)(Float.parseFloat(rl.getRow(i).getPart(3)) * scale);
					int b = (int)(Float.parseFloat(rl.getRow(i).getPart(4)) * scale);
					r.left = l;
					r.right = r1;
					r.top = t;
					r.bottom = b;
					highlights.add(r);
				}
			}
			
			// Use all parsed rectangles; otherwise select those within the view.
			if (highlights.size() > 0) {
				// The parsed list itself is returned, so these rectangles are not normalized and
				// selectionBounds keeps the values it was created with.
				viewRects = highlights;
			} else {
				for (int i = 0; i < highlightsCount; i++) {
					String id = ((AnnotationSegment)highlights.get(i)).id;
					int l = ((AnnotationSegment)highlights.get(i)).left;
					int r = ((AnnotationSegment)highlights.get(i)).right;
					int t = ((AnnotationSegment)highlights.get(i)).top;
					int b = ((AnnotationSegment)highlights.get(i)).bottom;

					// Check whether it is in the viewport.
					if (PreferenceStore.getPageConfig(context) == 4) {
						AnnotationSegment viewRect = new AnnotationSegment();
						viewRect.id = id;
						viewRect.left = l;
						viewRect.right = r;
						viewRect.top = t;
						viewRect.bottom = b;
						viewRect.normalize();
						viewRects.add(viewRect);	
					} else {
						if ((l >= 0 && l < viewWidthLimit) && (r >= 0 && r <= viewWidthLimit) && (t >= 0 && t < viewHeightLimit) && (b >= 0 && b <= viewHeightLimit)) {
							AnnotationSegment viewRect = new AnnotationSegment();
							viewRect.id = id;
							viewRect.left = l;
							viewRect.right = r;
							viewRect.top = t;
							viewRect.bottom = b;
							viewRect.normalize();
							viewRects.add(viewRect);
						}
					}
				}
						
		        // Save the last rectangle as the selection bounds for this page.
				int l2 = viewRects.size() - 1;
				if (l2 >= 0) {
					selectionBounds.left = ((AnnotationSegment)viewRects.get(l2)).left;
					selectionBounds.right = ((AnnotationSegment)viewRects.get(l2)).right;
					selectionBounds.top = ((AnnotationSegment)viewRects.get(l2)).top;
					selectionBounds.bottom = ((AnnotationSegment)viewRects.get(l2)).bottom;
				}
			}
		}
		return viewRects;
	}
	
	
	private void setDrawPenParams(ArrayList rectsArray) {
		// Add a pen view for each highlight rectangle.
		if (rectsArray.size() != 0) {
			for (int i = 0; i < rectsArray.size(); i++) {
				addPenLayout("pen_color", ((AnnotationSegment)rectsArray.get(i)).left, ((AnnotationSegment)rectsArray.get(i)).top, ((AnnotationSegment)rectsArray.get(i)).width, ((AnnotationSegment)rectsArray.get(i)).height);
			}
		}
	}
	
		
	/**
	 * Creates selectionBounds before parseHighlights writes into it; it adds no views.
	 */
	public void computeLayout() {
		selectionBounds = new AnnotationSegment();
		highlightRects = parseHighlights();
		
		if (writingMode == 3) {
			for (int i = 0; i < highlightRects.size(); i++) {
				int l = ((AnnotationSegment)highlightRects.get(i)).left;
				int r = ((AnnotationSegment)highlightRects.get(i)).right;
				int t = ((AnnotationSegment)highlightRects.get(i)).top;
				int b = ((AnnotationSegment)highlightRects.get(i)).bottom;
				// Rotate the highlight position for TTB mode.
				((AnnotationSegment)highlightRects.get(i)).left = viewWidth - b;
				((AnnotationSegment)highlightRects.get(i)).right = viewWidth - t;
				((AnnotationSegment)highlightRects.get(i)).top = l;
				((AnnotationSegment)highlightRects.get(i)).bottom = r;
				((AnnotationSegment)highlightRects.get(i)).normalize();
			}
		}
		
		// Calculate the offset for each rectangle.
		for (int i = 0; i < highlightRects.size(); i++) {
			// With page config 4 and no TTB, all four edges shift by offsetX and offsetY, e.g.
			// offsetY 2400 moves a top of 100 to 2500.
			if ((PreferenceStore.getPageConfig(context) == 4) && (writingMode != 3)) {
				// Shift the rects by the layer offset.
				int l = offsetX;
				int t = offsetY;

				if (writingMode != 3) {
					((AnnotationSegment)highlightRects.get(i)).left += l;
					((AnnotationSegment)highlightRects.get(i)).top += t;
					((AnnotationSegment)highlightRects.get(i)).right += l;
					((AnnotationSegment)highlightRects.get(i)).bottom += t;
				}
			} else {
				// Shift the rects by the pages before the current one.
				if (writingMode == 3) {
					// TTB pages step down by columnSpacing: pageNumber 3, columnSpacing 900 and
					// scale 2 add 3600 to top and bottom.
					int t = (int)(((pageNumber -1) * columnSpacing) * scale);
					((AnnotationSegment)highlightRects.get(i)).top += t;
					((AnnotationSegment)highlightRects.get(i)).bottom += t;
				} else {
					// Other modes step right by pageHeight: pageNumber 3, pageHeight 800 and scale
					// 1.5 add 2400 to left and right.
					int l = (int)(((pageNumber -1) * pageHeight) * scale);
					((AnnotationSegment)highlightRects.get(i)).left += l;
					((AnnotationSegment)highlightRects.get(i)).right += l;
				}
			}
		}
	}
}
