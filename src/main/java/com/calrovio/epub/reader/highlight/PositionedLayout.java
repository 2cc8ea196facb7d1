/*
 * Places each visible child at its fixed offset from PositionedLayoutParams, measured from the
 * padded top-left corner. It sizes itself to the bounding box of those children plus padding,
 * clamped to the suggested minimum and resolved against the measure spec. Params of any other type
 * are converted, with zero offsets.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PositionedLayout extends ViewGroup {
	public PositionedLayout(Context context) {
		super(context);
	}

	public PositionedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PositionedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(
			AttributeSet attrs) {
		return new PositionedLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without params get wrap-content size at offset (0,0).
		return new PositionedLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return new PositionedLayoutParams(p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();

		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v.getVisibility() != View.GONE) {
				PositionedLayoutParams lp = 
						(PositionedLayoutParams) v.getLayoutParams();
				final int childLeft = paddingLeft + lp.offsetX;
				final int childTop = paddingTop + lp.offsetY;
				v.layout(childLeft, childTop,
						childLeft + v.getMeasuredWidth(),
						childTop + v.getMeasuredHeight());
			}
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false for other param types makes ViewGroup convert them through
		// generateLayoutParams, so the cast in onLayout and onMeasure holds.
		return p instanceof PositionedLayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();

		int maxWidth = 0;
		int maxHeight = 0;

		measureChildren(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				PositionedLayoutParams lp = (PositionedLayoutParams) child
						.getLayoutParams();

				final int childRight = lp.offsetX
						+ child.getMeasuredWidth();
				final int childBottom = lp.offsetY
						+ child.getMeasuredHeight();

				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}
		}

		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
				resolveSize(maxHeight, heightMeasureSpec));
	}
}
