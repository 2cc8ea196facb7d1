/*
 * Builds the highlight overlay for one book page: rows of id and left, right, top, bottom in
 * highlightJson are scaled, kept if they fall on the current page, merged into line bands and
 * trimmed, then turned into coloured SelectionPenView children of penContainer. computeHighlights
 * drives the whole path and must run first, because it creates selectionBounds, which
 * parseHighlights, mergeRects and filterRects then read and rewrite in that order. Writing mode 3
 * (top-to-bottom text) swaps the axes while parsing and rotates the results back afterwards.
 * redraw and updatePenColors reuse the stored highlightRects and penViews without parsing again.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.HighlightColors;

import java.util.ArrayList;

public class PenLayer extends PositionedLayout {
	Context context = null;
	private LayoutInflater inflater = null;
	public PenLayer penContainer = null;
	/**
	 * Holds the last rectangle kept on the page; computeHighlights replaces it before each parse,
	 * mergeRects may widen it, and its bottom is the cutoff in filterRects.
	 */
	private AnnotationSegment selectionBounds = null;
	/**
	 * Final rectangles in view coordinates, set by computeHighlights and reused by redraw; null
	 * until computeHighlights has run.
	 */
	public ArrayList<AnnotationSegment> highlightRects = null; 
	public String highlightText = "";
	/**
	 * Chooses the pen type in addPensForMode: 0 highlight, 1 highlight plus memo icon, 2 search
	 * result; any other value adds no pens.
	 */
	public int drawMode = 0;
	/**
	 * 3 means top-to-bottom text, which swaps the axes in parsing, in the final rotation and in
	 * pane sizing.
	 */
	int writingMode = 1;
	private int pageWidth = 0;
	private int pageHeight = 0;
	public Rect pageRect = new Rect();
	/**
	 * Every pen added by addPenView, kept so updatePenColors can recolour them; the memo icon is
	 * not in this list.
	 */
	private ArrayList penViews = new ArrayList();
	ActionCallback memoIconListener;
	/**
	 * Colour key passed to HighlightColors; getHighlightStyle also groups it by hundreds.
	 */
	public int highlightStyle = 0;
	/**
	 * When false, computeHighlights still computes rectangles but adds no pens and leaves the pane
	 * size alone.
	 */
	private boolean drawEnabled = false;
	int viewWidth = 0;
	int viewHeight = 0;
	private String highlightJson = "";
	int pageNumber = 0;
	private float scale = 0;
	private int zoomLevel = 0;
	public int offsetX = 0;
	public int offsetY = 0;

	
	/**
	 * Only stores the page geometry and highlight data and inflates penContainer; nothing is
	 * parsed until computeHighlights runs.
	 */
	public PenLayer(Context context, int width, int height, String json, int pgNum, float pageScale, 
			String text, int mode, int writingMode, int pgWidth, int pgHeight, int zoom, int x, int y, int style, boolean enabled) {
		super(context);
		this.context = context;
		this.viewWidth = width;
		this.viewHeight = height;
		this.highlightJson = json;
		this.pageNumber = pgNum;
		this.scale = pageScale;
		this.highlightText = text;
		this.drawMode = mode;
		this.writingMode = writingMode;
		this.pageWidth = pgWidth;
		this.pageHeight = pgHeight;
		this.highlightStyle = style;
		this.drawEnabled = enabled;
		zoomLevel = zoom;
		offsetX = x;
		offsetY = y;
		initViews();
	}

	
	/**
	 * Sets none of the fields and does not call initViews, so inflater and penContainer stay null
	 * on an instance built this way.
	 */
	public PenLayer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	
	/**
	 * Inflates a new pen from the selection_pen_color layout and colours it; only "search_text"
	 * gets the search colour and search flag, while every other type, null included, gets the
	 * highlight colour for highlightStyle.
	 */
	private SelectionPenView createPenView(String viewType) {
		int drawColor;
		SelectionPenView result;
		
		if (viewType == null) {
			viewType = "";
		}
		result = (SelectionPenView)inflater.inflate(R.layout.selection_pen_color, null);
		if (viewType.equals("search_text")) {
			// Search text color depends on the book background.
			if (PreferenceStore.getBookBackground(context) == 2) {
				drawColor = ConfigHolder.getConfig().getSearchTextDarkColor();
			} else {
				drawColor = ConfigHolder.getConfig().getSearchTextColor();
			}
			// The flag has to be set before the pen is drawn, because onDraw reads it to add the
			// dashed border.
			result.setSearchResult(true);
		} else {
			// Use highlight color.
			drawColor = HighlightColors.getHighlightColor(context, highlightStyle);
			result.setSearchResult(false);
		}
		result.setColor(drawColor);
		return result;
	}

	
	/**
	 * A single rectangle is copied without the bottom test; with more, the test uses
	 * selectionBounds.bottom as left by parseHighlights and possibly moved by mergeRects, e.g. a
	 * bottom of 500 keeps a rectangle ending at 480 and drops one ending at 520. Each kept entry
	 * is a new normalized copy, so the input list can be cleared afterwards.
	 */
	private ArrayList filterRects(ArrayList rectsArray) {
	    // Keep the rectangles that end at or above the bottom of the selection bounds.
		ArrayList filteredRects = new ArrayList();
		int rectsCount = rectsArray.size();
			
		if (rectsCount != 0) {
			if (rectsCount == 1) {
				AnnotationSegment viewRect = new AnnotationSegment();
				viewRect.left = ((AnnotationSegment)rectsArray.get(0)).left;
				viewRect.right = ((AnnotationSegment)rectsArray.get(0)).right;
				viewRect.top = ((AnnotationSegment)rectsArray.get(0)).top;
				viewRect.bottom = ((AnnotationSegment)rectsArray.get(0)).bottom;
				viewRect.normalize();
				filteredRects.add(viewRect);
			} else {
				for (int i = 0; i < rectsCount; i++) {
					int l = ((AnnotationSegment)rectsArray.get(i)).left;
					int r = ((AnnotationSegment)rectsArray.get(i)).right;
					int t = ((AnnotationSegment)rectsArray.get(i)).top;
					int b = ((AnnotationSegment)rectsArray.get(i)).bottom;

					if (b <= selectionBounds.bottom) {
						AnnotationSegment viewRect = new AnnotationSegment();
						viewRect.left = l;
						viewRect.right = r;
						viewRect.top = t;
						viewRect.bottom = b;
						viewRect.normalize();
						filteredRects.add(viewRect);
			    	}
				}
			}
		}
		return filteredRects;
	}
	
	
	/**
	 * The pen is added to penContainer before its params are read, because the cast expects the
	 * PositionedLayoutParams the container gives it on addView; offsets are in penContainer
	 * coordinates.
	 */
	private void addPenView(String viewType, int originX, int originY, int width, int height) {
		SelectionPenView newPenView = createPenView(viewType);
		penContainer.addView(newPenView);
		penViews.add(newPenView);
		PositionedLayoutParams params = (PositionedLayoutParams)newPenView.getLayoutParams();
		params.offsetX = originX;
		params.offsetY = originY;
		params.width = width;
		params.height = height;
		newPenView.setLayoutParams(params);
	}
	
	
	/**
	 * "pen_color" and "pen_memo_color" both get the highlight colour in createPenView, so modes 0
	 * and 1 differ only by the memo icon added in computeHighlights.
	 */
	private void addPensForMode(ArrayList rectsArray, int mode) {
		if (rectsArray.size() != 0) {
			for (int i = 0; i < rectsArray.size(); i++) {
				if (mode == 0) {
					addPenView("pen_color", ((AnnotationSegment)rectsArray.get(i)).left, ((AnnotationSegment)rectsArray.get(i)).top, ((AnnotationSegment)rectsArray.get(i)).width, ((AnnotationSegment)rectsArray.get(i)).height);
				} else if (mode == 1) {
					addPenView("pen_memo_color", ((AnnotationSegment)rectsArray.get(i)).left, ((AnnotationSegment)rectsArray.get(i)).top, ((AnnotationSegment)rectsArray.get(i)).width, ((AnnotationSegment)rectsArray.get(i)).height);
				} else if (mode == 2) {
					addPenView("search_text", ((AnnotationSegment)rectsArray.get(i)).left, ((AnnotationSegment)rectsArray.get(i)).top, ((AnnotationSegment)rectsArray.get(i)).width, ((AnnotationSegment)rectsArray.get(i)).height);
				}
			}
		}
	}
	
	
	/**
	 * Joins rectangles on the same text line into one band, in list order: each rectangle i not
	 * yet absorbed grows over every later unabsorbed j whose center lies in i's current
	 * top-to-bottom span, or whose span holds i's center, as long as neither height is three or
	 * more times the other. Absorbed rectangles are flagged merged and are not used as starting
	 * points.
	 */
	private ArrayList mergeRects(ArrayList rectsArray) {
		ArrayList mergedRects = new ArrayList();
		int rectsCount = rectsArray.size();
		
		if (rectsCount != 0) {
			if (rectsCount == 1) {
				AnnotationSegment viewRect = new AnnotationSegment();
				viewRect.left = ((AnnotationSegment)rectsArray.get(0)).left;
				viewRect.right = ((AnnotationSegment)rectsArray.get(0)).right;
				viewRect.top = ((AnnotationSegment)rectsArray.get(0)).top;
				viewRect.bottom = ((AnnotationSegment)rectsArray.get(0)).bottom;
				viewRect.normalize();
				mergedRects.add(viewRect);
			} else {
				for (int i = 0; i < rectsCount; i++) {
					boolean hMerged1 = ((AnnotationSegment)rectsArray.get(i)).merged;
					if (hMerged1 == true)
						continue;
					int l = ((AnnotationSegment)rectsArray.get(i)).left;
					int r = ((AnnotationSegment)rectsArray.get(i)).right;
					int t = ((AnnotationSegment)rectsArray.get(i)).top;
					int b = ((AnnotationSegment)rectsArray.get(i)).bottom;
					int h = ((AnnotationSegment)rectsArray.get(i)).height;
					float c1 = ((AnnotationSegment)rectsArray.get(i)).center;

					for (int j = i + 1; j < rectsCount; j++) {
						if (j == rectsCount)
							break;

						boolean hMerged2 = ((AnnotationSegment)rectsArray.get(j)).merged;
						int l2 = ((AnnotationSegment)rectsArray.get(j)).left;
						int r2 = ((AnnotationSegment)rectsArray.get(j)).right;
						int t2 = ((AnnotationSegment)rectsArray.get(j)).top;
						int b2 = ((AnnotationSegment)rectsArray.get(j)).bottom;
						int h2 = ((AnnotationSegment)rectsArray.get(j)).height;
						float c2 = ((AnnotationSegment)rectsArray.get(j)).center;

						if (hMerged2 == true) {
							// Skip this one.
						} else if (((c2 >= t) && (c2 < b)) || ((c1 >= t2) && (c1 < b2))) {
							boolean overlapping = false;

							// Example: heights 20 and 45 merge (20 < 135 and 45 < 60), but heights
							// 10 and 40 do not (40 < 30 fails).
							if ((h < (3 * h2)) && (h2 < (3 * h)))
								overlapping = true;

							if (overlapping == true) {
								((AnnotationSegment)rectsArray.get(j)).merged = true;
								// t, b and l grow as merges happen, so later candidates are tested
								// against the widened band, while c1 and h stay those of rectangle
								// i.
								t = (t2 <= t) ? t2 : t;
								b = (b2 >= b) ? b2 : b;
								l = (l2 <= l) ? l2 : l;

								// When the absorbed rectangle is the last in the list, the band
								// reaches to selectionBounds.right, and selectionBounds takes the
								// band's top and bottom, which filterRects then uses as its
								// cutoff.
								if (j == (rectsCount - 1)) {
									r = selectionBounds.right;
									selectionBounds.top = t;
									selectionBounds.bottom = b;
								}	else {				
									r = (r2 >= r) ? r2 : r;
								}
							}
						}
					}

					// Add merged rectangle.
					AnnotationSegment viewRect = new AnnotationSegment();
					viewRect.left = l;
					viewRect.right = r;
					viewRect.top = t;
					viewRect.bottom = b;
					viewRect.normalize();
					mergedRects.add(viewRect);
				}
			}
		}
		return mergedRects;
	}
	
	
	/**
	 * penContainer is a separate PenLayer inflated from a layout without a parent; pens go into it
	 * rather than into this instance.
	 */
	private void initViews() {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		penContainer = (PenLayer) inflater.inflate(R.layout.selection_pen_layer_for_highlight, null);
	}
	
	
	/**
	 * Each record row holds an id at part 0 and left, right, top, bottom at parts 1 to 4, in page
	 * units that are multiplied by scale.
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
				
				for(int i = 0; i < highlightsCount; i++) {
					AnnotationSegment r = new AnnotationSegment();
					r.id = rl.getRow(i).getPart(0);
					float rL = rl.getRow(i).getFloat(1);
					float rR = rl.getRow(i).getFloat(2);
					float rT = rl.getRow(i).getFloat(3);
					float rB = rl.getRow(i).getFloat(4);
								
					// Mirror non-negative positions against the page width for TTB mode.
					rR = (rR < 0) ? rR : pageWidth - rR;
					rL = (rL < 0) ? rL : pageWidth - rL;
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

			// Get the bounding region for the page (width or height depends on writing mode).
			int pageRegionStart = (int)((pageNumber - 1) * pageWidth * scale);
			int pageRegionEnd = (int)(((pageNumber) * pageWidth) * scale);
			int pageRegionStartY = (int)((pageNumber - 1) * pageHeight * scale);
			int pageRegionEndY = (int)(((pageNumber) * pageHeight) * scale);
					
			// Select the highlight rectangles that lie on the current page.
			for(int i = 0; i < highlightsCount; i++) {
				String id = ((AnnotationSegment)highlights.get(i)).id;
				int l = ((AnnotationSegment)highlights.get(i)).left;
				int r = ((AnnotationSegment)highlights.get(i)).right;
				int t = ((AnnotationSegment)highlights.get(i)).top;
				int b = ((AnnotationSegment)highlights.get(i)).bottom;
								
				if (PreferenceStore.getPageConfig(context) == 4) {
					// Add the highlight without checking page dimensions.
					AnnotationSegment viewRect = new AnnotationSegment();
					viewRect.id = id;
					viewRect.left = l;
					viewRect.right = r;
					viewRect.top = t;
					viewRect.bottom = b;
					viewRect.normalize();
					viewRects.add(viewRect);	
				} else {
					// Check whether the highlight is on the current page.
					if (writingMode == 3) { 
						// viewWidthLimit now holds viewHeight, so the mirrored top and bottom must
						// lie within 0 to viewHeight, and left and right must overlap the vertical
						// page region.
						if ((t >= 0) && (b <= viewWidthLimit) && (l <= pageRegionEndY) && (r >= pageRegionStartY)) {
							AnnotationSegment viewRect = new AnnotationSegment();
							viewRect.id = id;
							viewRect.left = l;
							viewRect.right = r;
							viewRect.top = t;
							viewRect.bottom = b;
							viewRect.normalize();
							viewRects.add(viewRect);
						}
					} else {
						// A rectangle is kept when it overlaps the page region horizontally, even
						// in part, and reaches into 0 to viewHeight vertically.
						if ((r >= pageRegionStart) && (l <= pageRegionEnd) && (t <= viewHeightLimit) && (b >= 0)) {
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
			}
					
	        // Save the last rectangle as the selection bounds for this page.
			int highRectIndex = viewRects.size() - 1;
			// Writes into the selectionBounds object that computeHighlights created; when no
			// rectangle is kept it stays as created.
			if (highRectIndex >= 0) {
				selectionBounds.left = ((AnnotationSegment)viewRects.get(highRectIndex)).left;
				selectionBounds.right = ((AnnotationSegment)viewRects.get(highRectIndex)).right;
				selectionBounds.top = ((AnnotationSegment)viewRects.get(highRectIndex)).top;
				selectionBounds.bottom = ((AnnotationSegment)viewRects.get(highRectIndex)).bottom;
			}
		}
		return viewRects;
	}
	
	
	private void updateLayoutParams() {
		// Set the size of the pen pane so that highlight pens will display in all pages.
		int penPaneWidth = 0;
		int penPaneHeight = 0;
		ViewGroup.LayoutParams params = penContainer.getLayoutParams();
		
		if ((PreferenceStore.getPageConfig(context) == 4) && (writingMode != 3)) {
			// Size the pane by the zoom level.
			if (writingMode == 3) {
				penPaneHeight = viewHeight;
				penPaneWidth = (int)((pageWidth * zoomLevel) * scale);
			} else {
				// With page config 4 and no TTB the pane is viewWidth wide and zoomLevel pages
				// tall.
				penPaneHeight = (int)((pageHeight * zoomLevel) * scale);
				penPaneWidth = viewWidth;
			}
		} else {
			// Size the pane by the page number.
			if (writingMode == 3) {
				penPaneHeight = (int)((pageHeight * pageNumber) * scale);
				penPaneWidth = viewWidth;
			} else {
				penPaneHeight = viewHeight;
				// Example: pageWidth 600, pageNumber 3 and scale 2 give a pane 3600 wide and
				// viewHeight tall.
				penPaneWidth = (int)((pageWidth * pageNumber) * scale);
			}
		} 
		params.height = penPaneHeight;
		params.width = penPaneWidth;
		penContainer.setLayoutParams(params);
	}
	
	
	/**
	 * The icon passes the first rectangle's top and bottom to its click listener and to a
	 * LayoutPositionTask posted 50 ms later on this thread's looper; createPenView makes it a
	 * pen-style view in the highlight colour, and it is not tracked in penViews.
	 */
	private void setDrawMemoParams(ArrayList rectsArray) {
		// Add a memo icon beside the first highlight rectangle.
		if (rectsArray.size() != 0) {
			int t = ((AnnotationSegment)rectsArray.get(0)).top;
			int b = ((AnnotationSegment)rectsArray.get(0)).bottom;
			LinearLayout memoIcon = createPenView("memo_icon");
			penContainer.addView(memoIcon);
			memoIcon.setOnClickListener(new MenuClickListener(this, t, b));
			Handler handler = new Handler();
			handler.postDelayed(new LayoutPositionTask(this, memoIcon, t), 50);
		}
	}
		

	/**
	 * Order matters: selectionBounds is created fresh, parseHighlights sets it to the last kept
	 * rectangle, mergeRects may widen it, and filterRects cuts at its bottom. The intermediate
	 * lists are cleared once their contents have been copied.
	 */
	public void computeHighlights() {
		ArrayList viewRects = null;
		ArrayList mergedViewRects = null;
		selectionBounds = new AnnotationSegment();
		viewRects = parseHighlights();
		
		mergedViewRects = mergeRects(viewRects);
		viewRects.clear();
		highlightRects = filterRects(mergedViewRects);
		mergedViewRects.clear();
		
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
		if (drawEnabled == true) {
			addPensForMode(highlightRects, drawMode);
		}
		// The memo icon is added in mode 1 even when drawEnabled is false.
		if (drawMode == 1) {
			setDrawMemoParams(highlightRects);
		}
		if (drawEnabled == true) {
			updateLayoutParams();
		}
	}	
	
	
	/**
	 * Adds a new set of pens for the stored highlightRects without parsing again; pens added
	 * earlier are not removed here, and highlightRects must already have been set by
	 * computeHighlights.
	 */
	public void redraw() {
		addPensForMode(highlightRects, drawMode);
		updateLayoutParams();
	}
	
	
	/**
	 * Gives every tracked pen, search pens included, the colour for the current highlightStyle, so
	 * change highlightStyle before calling this.
	 */
	public void updatePenColors() {
		int highlightColor;
		int penCount = penViews.size();
		
		for (int i = 0; i < penCount; i++) {
			// Use highlight color.
			highlightColor = HighlightColors.getHighlightColor(context, highlightStyle);
			((SelectionPenView)penViews.get(i)).setColor(highlightColor);
		}
	}
	
	
	/**
	 * Groups highlightStyle by hundreds: 42 gives 0, 150 gives 1, 250 gives 2, and values outside
	 * the three ranges, such as 350 or negatives, give -1.
	 */
	public int getHighlightStyle() {
		int style = -1;
		
		if ((highlightStyle >= 0) && (highlightStyle < 100)) {
			// Highlights.
			style = 0;
		} else if ((highlightStyle >= 100) && (highlightStyle < 199)) {
			// Underline.
			style = 1;
		} else if ((highlightStyle >= 200) && (highlightStyle < 299)) {
			// Strikethrough.
			style = 2;
		}
		return style;
	}
	

	public void setOnMemoIconClickListener(ActionCallback listener) {
		memoIconListener = listener;
	}
}
