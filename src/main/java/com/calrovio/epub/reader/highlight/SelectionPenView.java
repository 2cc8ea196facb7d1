/*
 * Draws one highlight pen: a view filled with its colour or, when that colour equals one of the
 * underline or strikethrough resource colours, a transparent view with a 3-pixel line. The
 * constructors load those colours before any drawing, setColor triggers a redraw, and a
 * search-result flag adds a dashed border to filled pens.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.database.PreferenceStore;

public class SelectionPenView extends LinearLayout {
	Context context = null;
	private int color = Color.WHITE;
	private int underlineColor = 0;
	private int underlineColorDark = 0;
	private int strikeColor = 0;
	private int strikeColorDark = 0;
	/**
	 * Read only by onDraw, and only for filled pens.
	 */
	private boolean searchResult = false;
	
	public SelectionPenView(Context context) {
		super(context);
		this.context = context;
		loadColors();
		// A layout without a background skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}

	
	public SelectionPenView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		loadColors();
		setWillNotDraw(false);
	}

	
	private void loadColors() {
		underlineColor = context.getResources().getColor(R.color.highlight_color_underline1);
		underlineColorDark = context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
		strikeColor = context.getResources().getColor(R.color.highlight_color_strikethrough);
		strikeColorDark = context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme);
	}
	
	
	/**
	 * Line styles are recognised only by exact colour match, so a highlight colour equal to one of
	 * these resources draws as a line.
	 */
	private boolean isUnderline() {
		return ((color == underlineColor) || (color == underlineColorDark)) ? true : false;
	}
	
	
	private boolean isStrikethrough() {
		return ((color == strikeColor) || (color == strikeColorDark)) ? true : false;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		int top = getTop();
		int bottom = getBottom();
		int hCenter = (bottom - top) / 2;
		float lineOffset = 0;

		
		if (isUnderline() || isStrikethrough()) {
			canvas.drawColor(Color.TRANSPARENT);
			
			if (isUnderline()) {
				// Example: a height of 30 puts the underline at y 28, and a strikethrough with
				// bottom minus top of 30 sits at 15 + 3 = 18.
				lineOffset = (height - 3) + 1;
			} else {
				lineOffset = hCenter + 3;
			}
			// Draw the underline or strikethrough.
			Paint line = new Paint();
			line.setColor(color);
			line.setStrokeWidth(3);
			canvas.drawLine(0, lineOffset, width - 0, lineOffset, line);
		} else {
			canvas.drawColor(color);
			
			// If it is a search result, draw a dashed rectangle around the pen.
			if (searchResult == true) {
				int lineColor = ConfigHolder.getConfig().getSearchBorderColor();
				
				if (PreferenceStore.getBookBackground(context) == 2) {
					lineColor = ConfigHolder.getConfig().getSearchBorderDarkColor();
				}
				
				// Inset by one pixel so the 2-pixel stroke stays inside the view; dashes are 6 on
				// and 6 off, with the darker border when the book background is 2.
				Rect r = new Rect(1, 1, width - 1, height - 1);
				Paint line = new Paint();
				line.setColor(lineColor);
				line.setStyle(Paint.Style.STROKE);
				line.setPathEffect(new DashPathEffect(new float[] { 6, 6 }, 0));
				line.setStrokeWidth(2);
				canvas.drawRect(r, line);
			}
		}
	}
	
	
	/**
	 * invalidate schedules onDraw, so a colour change shows without any other call.
	 */
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}


	/**
	 * Does not invalidate; createPenView sets it before setColor, whose invalidate then draws the
	 * border.
	 */
	public void setSearchResult(boolean flag) {
		searchResult = flag;
	}
}
