/*
 * Popup action menu. The constructor inflates the menu layout, wires every button to this object
 * and hands the view to the popup base. showAt toggles the delete button, positions the popup
 * beside a target area in screen coordinates and shows it. Each button click becomes a numeric
 * action code for the HighlightActionListener, and a dismissal is forwarded to the
 * DismissCallback. setActionListener must be called before any button is clicked, because the
 * notify methods call the listener without a null check.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;

public class PenMenu extends PopupWindowBase implements View.OnClickListener, PopupWindow.OnDismissListener {

	private View menuView;
	/**
	 * This width is measured on the first showAt, and later calls reuse it even if the delete
	 * button's visibility has changed.
	 */
	private int menuWidth = 0;

	private LayoutInflater inflater;
	private Context menuContext = null;
	private Button buttonLineIsert = null;
	private Button buttonLineDitiono = null;
	private Button buttonLineMemt = null;

	private Button buttonLineShared = null;
	private Button buttonLineSearch = null;
	private Button buttonLineDelete = null;

	private Button buttonLineCopy = null;

	private HighlightActionListener actionListener;

	private DismissCallback dismissCallback;

	public PenMenu(Context context) {
		super(context);

		this.menuContext = context;
		inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		inflateMenu(R.layout.highlight_pen_menu_action);
	}

	/**
	 * 하이라이트 만들기
	 */
	private void notifyInsert() {
		actionListener.onAction(1);
	}

	/**
	 * 하이라이트 지우기
	 */
	private void notifyDelete() {
		actionListener.onAction(2);
	}

	/**
	 * 메모 만들기
	 */
	private void notifyMemo() {
		actionListener.onAction(3);
	}

	/**
	 * 검색
	 */
	private void notifySearch() {
		actionListener.onAction(4);
	}

	/**
	 * 사전
	 */
	private void notifyDictionary() {
		actionListener.onAction(5);
	}

	/**
	 * sns
	 */
	private void notifySns() {
		actionListener.onAction(6);
	}

	/**
	 * 복사
	 */
	private void notifyCopy() {
		actionListener.onAction(7);
	}

	public void inflateMenu(int resourceId) {
		menuView = (ViewGroup) inflater.inflate(resourceId, null);
		menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// insert
		buttonLineIsert = (Button) menuView.findViewById(R.id.pen_menu_highlight_insert);
		buttonLineIsert.setOnClickListener(this);

		// delete
		buttonLineDelete = (Button) menuView.findViewById(R.id.pen_menu_highlight_delete);
		buttonLineDelete.setOnClickListener(this);

		buttonLineMemt = (Button) menuView.findViewById(R.id.pen_menu_memo);
		buttonLineMemt.setOnClickListener(this);

		buttonLineSearch = (Button) menuView.findViewById(R.id.pen_menu_search_text);
		buttonLineSearch.setOnClickListener(this);

		buttonLineDitiono = (Button) menuView.findViewById(R.id.pen_menu_dictionary);
		buttonLineDitiono.setOnClickListener(this);
		// ReaderState.isTextSelected is read only here, at inflation, so changing it later does
		// not hide or show the dictionary, sns or copy buttons.
		if (ReaderState.isTextSelected) {
			buttonLineDitiono.setVisibility(View.GONE);
		}

		buttonLineShared = (Button) menuView.findViewById(R.id.pen_menu_sns);
		buttonLineShared.setOnClickListener(this);
		if (ReaderState.isTextSelected) {
			buttonLineShared.setVisibility(View.GONE);
		}

		buttonLineCopy = (Button) menuView.findViewById(R.id.pen_menu_copy);

		buttonLineCopy.setOnClickListener(this);
		if (ReaderState.isTextSelected) {
			buttonLineCopy.setVisibility(View.GONE);
		}

		Resources res = menuContext.getResources();

		// The middle buttons share the centre selector, while sns takes the right background and
		// copy the left.
		buttonLineIsert.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		buttonLineDelete.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		buttonLineMemt.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));

		buttonLineSearch.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		buttonLineDitiono.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));

		buttonLineShared.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_right_selector));
		buttonLineCopy.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_left_selector));

		setContentView(menuView);
	}

	public void showAt(View parentView, final Rect windowArea, final Point limitPosition,
			final int arrowHeight, boolean isMemo) {

		// Delete appears only for a memo; it is set before measuring, so the measured height
		// reflects it.
		if (isMemo) {
			buttonLineDelete.setVisibility(View.VISIBLE);
		} else {
			buttonLineDelete.setVisibility(View.GONE);
		}

		preparePopup();

		int[] location = new int[2];
		parentView.getLocationOnScreen(location);
		// windowArea is relative to parentView, and adding the parent's screen position moves it
		// into screen coordinates.
		int xOffset = location[0];
		int yOffset = location[1];
		Rect offsetArea = new Rect(windowArea.left + xOffset, windowArea.top + yOffset,
				windowArea.left + xOffset + windowArea.width(), windowArea.top + yOffset
						+ windowArea.height());
		final int areaWidth = offsetArea.width();

		menuView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final int height = menuView.getMeasuredHeight();
		if (menuWidth == 0)
			menuWidth = menuView.getMeasuredWidth();

		final int bubbleDistance = 10;
		int x, y;

		final boolean alignRight = xOffset + offsetArea.left + menuWidth > limitPosition.x;

		// Right alignment ends the menu at the area's right edge: left 600, area width 100 and
		// menu 300 give x = 400. A negative x falls back to 5.
		if (alignRight) {
			x = offsetArea.left - (menuWidth - areaWidth);
			if (x < 0)
				x = 5;
		} else {
			// Otherwise an area wider than the menu centres it (area 200 to 600 and menu 300 give
			// 250), and a narrower area starts the menu at its left edge.
			if (areaWidth > menuWidth)
				x = offsetArea.centerX() - menuWidth / 2;
			else
				x = offsetArea.left;
		}

		// The menu goes above when there is more room above the area than between its bottom and
		// limitPosition.y.
		final boolean alignTop = offsetArea.top > (limitPosition.y - offsetArea.bottom);

		if (alignTop) {
			y = offsetArea.top - height - arrowHeight / 2;
			// When that puts the menu 20 px or less from the top, it moves below the area instead.
			if (y <= 20) {
				y = offsetArea.top + arrowHeight + height;
			}
		} else {
			y = offsetArea.bottom + arrowHeight;
			// Below the area, the menu must stay bubbleDistance clear of the limit: with limit
			// 1000, bottom 900, height 120 and arrowHeight 20, 920 exceeds 870, so y becomes 900 -
			// 120 - 20 = 760.
			if (y > limitPosition.y - height - bubbleDistance) {
				y = offsetArea.bottom - height - arrowHeight;
			}
		}

		popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, x, y);

	}

	public void setActionListener(HighlightActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setDismissCallback(DismissCallback dismissCallback2) {
		// Registers this object as the dismiss listener, so onDismiss can forward to the stored
		// callback.
		this.setOnDismissListener(this);
		this.dismissCallback = dismissCallback2;
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * Maps button ids to action codes: insert 1, delete 2, memo 3, search 4, dictionary 5, sns 6,
	 * copy 7; any other id does nothing.
	 */
	public void onClick(View v) {

		if (v.getId() == R.id.pen_menu_highlight_insert) {
			notifyInsert();
		} else if (v.getId() == R.id.pen_menu_highlight_delete) {
			notifyDelete();
		} else if (v.getId() == R.id.pen_menu_memo) {
			notifyMemo();
		} else if (v.getId() == R.id.pen_menu_search_text) {
			notifySearch();

		} else if (v.getId() == R.id.pen_menu_dictionary) {
			notifyDictionary();

		} else if (v.getId() == R.id.pen_menu_sns) {
			notifySns();

		} else if (v.getId() == R.id.pen_menu_copy) {
			notifyCopy();
		}
	}

	@Override
	protected void onPrepareShow() {
	}

	public void onDismiss() {

		// If no callback has been set, the dismissal is ignored.
		if (dismissCallback != null) {
			dismissCallback.onDismissed2();
		}

	}

}
