/*
 * A popup pen menu of eight buttons (six highlight colors, underline, strikethrough) whose faces
 * are painted into bitmaps at runtime rather than taken from resources. The constructor inflates
 * the layout and registers this object as click and touch listener on every button. show converts
 * an anchor rectangle to screen coordinates, places the popup above or below it, and repaints all
 * buttons. A touch-down paints one button with the pressed background, and touch-up or cancel
 * repaints all of them. A click stores the pen index in selectedColorIndex, reports it to the
 * HighlightColorListener and repaints, so the white selection ring follows the choice.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;

public class HighlightPenMenu extends PopupWindowBase implements View.OnClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {
	
	/** 메뉴 레이아웃의 너비. */
	private int menuWidth = 0;
	/** 메뉴 레이아웃. */
	private View menuView;
	
	/** 정의된 노란색 버튼 */
	private Button yellowButton = null;
	/** 정의된 초록색 버튼 */
	private Button greenButton = null;
	/** 정의된 파란색 버튼 */
	private Button blueButton = null;
	/** 정의된 핑크색 버튼 */
	private Button pinkButton = null;
	/** 정의된 주황색 버튼 */
	private Button orangeButton = null;
	/** 정의된 보라색 버튼 */
	private Button violetButton = null;
	/** 정의된 언더라인 버튼 */
	private Button underlineButton = null;
	/** 정의된 취소선 버튼 */
	private Button strikethroughButton = null;
	
	/** 색상 선택 리스너. */
	private HighlightColorListener colorListener;
	/** 메뉴 종료 리스너 */
	private MenuDismissListener dismissListener;
	
	/**
	 * 버튼 테마 스타일
	 * <ul>
	 * <li>2 : 다크 테마의 버튼 색상을 사용한다.</li>
	 * <li>그 외 : 라이트 테마의 버튼 색상을 사용한다.</li>
	 * </ul>
	 */
	private int themeStyle = 1;
	/** 선택된 색깔의 인덱스 */
	private int selectedColorIndex = 0;
	
	/**
	 * Light-palette fill colors. Underline and strikethrough each have a circle color (the
	 * "Selector" field) and a separate line color drawn under or through the letter.
	 */
	private int yellowColor = 0;
	private int greenColor = 0;
	private int blueColor = 0;
	private int pinkColor = 0;
	private int orangeColor = 0;
	private int violetColor = 0;
	private int underlineSelectorColor = 0;
	private int underlineColor = 0;
	private int strikethroughSelectorColor = 0;
	private int strikethroughColor = 0;

	/**
	 * Dark-palette equivalents, used by drawColorButton only when themeStyle is 2.
	 */
	private int yellowBlackColor = 0;
	private int greenBlackColor = 0;
	private int blueBlackColor = 0;
	private int pinkBlackColor = 0;
	private int orangeBlackColor = 0;
	private int violetBlackColor = 0;
	private int underlineBlackSelectorColor = 0;
	private int underlineBlackColor = 0;
	private int strikethroughBlackSelectorColor = 0;
	private int strikethroughBlackColor = 0;
	
	/**
	 * Button background when unpressed versus while a finger is down (drawColorButton's
	 * isSelectedButton argument).
	 */
	private int normalBackgroundColor = 0xFF231F20;
	private int selectedBackgroundColor = 0xFF919191;
	
	private LayoutInflater inflater;
	
	/**
	 * The inflater must be assigned before inflateMenu, which uses it. The theme and colors are
	 * read once here, so a later background change only takes effect in a new menu.
	 */
	public HighlightPenMenu(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.inflateMenu(R.layout.highlight_pen_menu_color_selector);
		
		this.themeStyle = PreferenceStore.getBookBackground(context);
		
		yellowColor = context.getResources().getColor(R.color.highlight_color_yellow_for_color_selector_menu);
		greenColor = context.getResources().getColor(R.color.highlight_color_green_for_color_selector_menu);
		blueColor = context.getResources().getColor(R.color.highlight_color_blue_for_color_selector_menu);
		pinkColor = context.getResources().getColor(R.color.highlight_color_pink_for_color_selector_menu);
		orangeColor = context.getResources().getColor(R.color.highlight_color_orange_for_color_selector_menu);
		violetColor = context.getResources().getColor(R.color.highlight_color_violet_for_color_selector_menu);
		underlineSelectorColor = context.getResources().getColor(R.color.highlight_color_underline1_for_color_selector_menu);
		underlineColor = context.getResources().getColor(R.color.highlight_color_underline1);
		strikethroughSelectorColor = context.getResources().getColor(R.color.highlight_color_strikethrough_for_color_selector_menu);
		strikethroughColor = context.getResources().getColor(R.color.highlight_color_strikethrough);

		yellowBlackColor = context.getResources().getColor(R.color.highlight_color_yellow_black_theme_for_color_selector_menu);
		greenBlackColor = context.getResources().getColor(R.color.highlight_color_green_black_theme_for_color_selector_menu);
		blueBlackColor = context.getResources().getColor(R.color.highlight_color_blue_black_theme_for_color_selector_menu);
		pinkBlackColor = context.getResources().getColor(R.color.highlight_color_pink_black_theme_for_color_selector_menu);
		orangeBlackColor = context.getResources().getColor(R.color.highlight_color_orange_black_theme_for_color_selector_menu);
		violetBlackColor = context.getResources().getColor(R.color.highlight_color_violet_black_theme_for_color_selector_menu);
		underlineBlackSelectorColor = context.getResources().getColor(R.color.highlight_color_underline1_black_theme_for_color_selector_menu);
		underlineBlackColor = context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
		strikethroughBlackSelectorColor = context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme_for_color_selector_menu);
		strikethroughBlackColor = context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme);
		
		normalBackgroundColor = 0xFF231F20;
		selectedBackgroundColor = 0xFF919191;
	}
	
	/**
	 * Paints one button's face into a bitmap sized to the button's measured size. isSelectedButton
	 * is the pressed state (nonzero uses selectedBackgroundColor). The white ring is decided
	 * separately by comparing selectedColorIndex with the button's pen index. id must be one of
	 * the eight button ids; any other leaves button null.
	 */
	private void drawColorButton(int id, int isSelectedButton) {
		Button button = null;
		int colorValue = 0, underlineColorValue = 0, isSelected = 0, backgroundColorValue = 0;
		
		if (id == R.id.pen_menu_highlight_color_yellow) {
			button = yellowButton;
			if (this.themeStyle == 2) {
				colorValue = yellowBlackColor;
			} else {
				colorValue = yellowColor;
			}
			if (this.selectedColorIndex == 0) {
				isSelected = 1;
			}
		} else if (id == R.id.pen_menu_highlight_color_green) {
			button = greenButton;
			if (this.themeStyle == 2) {
				colorValue = greenBlackColor;
			} else {
				colorValue = greenColor;
			}
			if (this.selectedColorIndex == 1) {
				isSelected = 1;
			}
		} else if (id == R.id.pen_menu_highlight_color_blue) {
			button = blueButton;
			if (this.themeStyle == 2){
				colorValue = blueBlackColor;
			} else {
				colorValue = blueColor;
			}
			if (this.selectedColorIndex == 2) {
				isSelected = 1;
			}
		} else if (id == R.id.pen_menu_highlight_color_pink) {
			button = pinkButton;
			if (this.themeStyle == 2) {
				colorValue = pinkBlackColor;
			} else {
				colorValue = pinkColor;
			}
			if (this.selectedColorIndex == 3) {
				isSelected = 1;
			}
		} else if (id == R.id.pen_menu_highlight_color_orange) {
			button = orangeButton;
			if (this.themeStyle == 2) {
				colorValue = orangeBlackColor;
			} else {
				colorValue = orangeColor;
			}
			if (this.selectedColorIndex == 4) {
				isSelected = 1;
			}
		} else if (id == R.id.pen_menu_highlight_color_violet) {
			button = violetButton;
			if (this.themeStyle == 2) {
				colorValue = violetBlackColor;
			} else {
				colorValue = violetColor;
			}
			if (this.selectedColorIndex == 5) {
				isSelected = 1;
			}
		} else if (id == R.id.pen_menu_highlight_color_underline) {
			button = underlineButton;
			if (this.themeStyle == 2) {
				colorValue = underlineBlackSelectorColor;
				underlineColorValue = underlineBlackColor;
			} else {
				colorValue = underlineSelectorColor;
				underlineColorValue = underlineColor;
			}
			// Underline and strikethrough use the indices 100 and 200, outside the 0–5 color
			// range, matching the values sent by selectUnderline and selectStrikethrough.
			if (this.selectedColorIndex == 100) {
				isSelected = 1;
			}
		} else if (id == R.id.pen_menu_highlight_color_strikethrough) {
			button = strikethroughButton;
			if (this.themeStyle == 2) {
				colorValue = strikethroughBlackSelectorColor;
				underlineColorValue = strikethroughBlackColor;
			} else {
				colorValue = strikethroughSelectorColor;
				underlineColorValue = strikethroughColor;
			}
			if (this.selectedColorIndex == 200) {
				isSelected = 1;
			}
		}
		
		if (isSelectedButton == 0) {
			backgroundColorValue = normalBackgroundColor;
		} else {
			backgroundColorValue = selectedBackgroundColor;
		}
		
		// Needs the buttons to have been measured. show calls menuView.measure before
		// refreshButtons, so a width or height of zero here would make Bitmap.createBitmap throw.
		int buttonWidth = button.getMeasuredWidth();
		int buttonHeight = button.getMeasuredHeight();
		
		Bitmap bitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(backgroundColorValue);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		if (id == R.id.pen_menu_highlight_color_yellow) {
			// The yellow button gets the left end cap. The rounded rectangle runs to twice the
			// width, so only its left corners fall inside the bitmap and the right edge stays
			// square, matching the left selector set in inflateMenu.
			backgroundCanvas.drawRoundRect(new RectF(0, 0, buttonWidth * 2, buttonHeight), 20, 20, paint);
		} else if (id == R.id.pen_menu_highlight_color_strikethrough) {
			// The strikethrough button gets the right end cap. The rectangle starts at -width, so
			// only its right corners are visible.
			backgroundCanvas.drawRoundRect(new RectF(-buttonWidth, 0, buttonWidth, buttonHeight), 20, 20, paint);
		} else {
			// Middle buttons are filled edge to edge so the row reads as one strip.
			backgroundCanvas.drawColor(backgroundColorValue);
		}
		
		if (isSelected != 0) {
			// 선택된 색상이면 흰색 원을 테두리로 그린다.
			paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			// The ring is drawn first and is larger than the color circle drawn next, so only a
			// rim shows. With width 90 (integer division) the radius is 30 + 6 = 36 against 30,
			// leaving a 6 px white ring.
			backgroundCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonWidth / 3 + (buttonWidth / 15), paint);
		}
		
		// 버튼 색상의 원을 그린다.
		paint = new Paint();
		paint.setColor(colorValue);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		backgroundCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonWidth / 3, paint);
		
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		Rect tempTextSize = new Rect();
		
		// Only the two style buttons get a glyph over the circle. The color buttons stop at the
		// plain circle.
		if (id == R.id.pen_menu_highlight_color_underline) {
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(buttonWidth / 2.2f);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			paint.getTextBounds("A", 0, 1, tempTextSize);
			// The line box height is descent minus ascent plus leading plus 3 px for the
			// underline. textPos centers that box vertically, and subtracting the negative ascent
			// turns its top into a baseline.
			float textHeight = metrics.descent - metrics.ascent + metrics.leading + 3;
			float textPos = (buttonHeight - textHeight) / 2 - metrics.ascent;
			
			backgroundCanvas.drawText("A", buttonWidth / 2.0f, textPos, paint);
			paint.setStrokeWidth(3);
			// Moves the underline 3 px plus leading below the baseline, the space reserved in
			// textHeight.
			textPos = textPos + metrics.leading + 3;
			paint.setColor(underlineColorValue);
			// Spans the glyph's right bound and is centered horizontally, so the line is about as
			// wide as the letter "A".
			backgroundCanvas.drawLine((buttonWidth - tempTextSize.right) / 2, textPos, (buttonWidth - tempTextSize.right) / 2 + tempTextSize.right, textPos, paint);
		} else if (id == R.id.pen_menu_highlight_color_strikethrough) {
			paint.setTextSize(buttonWidth / 2.0f);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			paint.getTextBounds("a", 0, 1, tempTextSize);
			float textHeight = metrics.descent - metrics.ascent + metrics.leading + 2;
			float textPos = (buttonHeight - textHeight) / 2 - metrics.ascent;
			backgroundCanvas.drawText("a", buttonWidth / 2.0f, textPos, paint);
			paint.setStrokeWidth(2);
			// getTextBounds gives a negative top relative to the baseline. Adding half of it
			// raises the line to the middle of the "a", producing the strike-through.
			textPos = textPos + tempTextSize.top / 2.0f;
			paint.setColor(strikethroughColor);
			backgroundCanvas.drawLine((buttonWidth - tempTextSize.right) / 2, textPos, (buttonWidth - tempTextSize.right) / 2 + tempTextSize.right, textPos, paint);
		}
		
		
		// Replaces whatever background the button had, including the selector drawable from
		// inflateMenu, with the painted bitmap.
		button.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}
	
	/**
	 * Each select method stores the index before notifying, so the following refreshButtons draws
	 * the ring on the new choice. A listener must have been set before any button is clicked.
	 */
	private void selectYellowColor() {
		this.selectedColorIndex = 0;
		this.colorListener.onColorSelected(0);
	}
	
	private void selectGreenColor() {
		this.selectedColorIndex = 1;
		this.colorListener.onColorSelected(1);
	}
	
	private void selectBlueColor() {
		this.selectedColorIndex = 2;
		this.colorListener.onColorSelected(2);
	}
	
	private void selectPinkColor() {
		this.selectedColorIndex = 3;
		this.colorListener.onColorSelected(3);
	}
	
	private void selectOrangeColor() {
		this.selectedColorIndex = 4;
		this.colorListener.onColorSelected(4);
	}
	
	private void selectVioletColor() {
		this.selectedColorIndex = 5;
		this.colorListener.onColorSelected(5);
	}
	
	private void selectUnderline() {
		this.selectedColorIndex = 100;
		this.colorListener.onColorSelected(100);
	}
	
	private void selectStrikethrough() {
		this.selectedColorIndex = 200;
		this.colorListener.onColorSelected(200);
	}
	
	/**
	 * Repaints all eight buttons unpressed. This clears any pressed background and moves the white
	 * ring to the current selectedColorIndex.
	 */
	private void refreshButtons() {
		this.drawColorButton(R.id.pen_menu_highlight_color_yellow, 0);
		this.drawColorButton(R.id.pen_menu_highlight_color_green, 0);
		this.drawColorButton(R.id.pen_menu_highlight_color_blue, 0);
		this.drawColorButton(R.id.pen_menu_highlight_color_pink, 0);
		this.drawColorButton(R.id.pen_menu_highlight_color_orange, 0);
		this.drawColorButton(R.id.pen_menu_highlight_color_violet, 0);
		this.drawColorButton(R.id.pen_menu_highlight_color_underline, 0);
		this.drawColorButton(R.id.pen_menu_highlight_color_strikethrough, 0);
	}
	
	/**
	 * HighlightMenu 레이아웃의 구성요소를 모두 언패킹하고 초기화 한다. <br>
	 * <br>
	 * 
	 * @param layout
	 *            레이아웃 리소스
	 */
	public void inflateMenu(int layout) {
		// Inflated without a parent, so the layout params are set explicitly on the next line.
		menuView = (ViewGroup) inflater.inflate(layout, null);  // viewGroup
		menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		/** NOTE : 레이아웃의 버튼들을 정의한다. (내용이 추가되면 계속해서 추가해야 한다.) */
		yellowButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_yellow);
		yellowButton.setOnClickListener(this);
		yellowButton.setOnTouchListener(this);
		greenButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_green);
		greenButton.setOnClickListener(this);
		greenButton.setOnTouchListener(this);
		blueButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_blue);
		blueButton.setOnClickListener(this);
		blueButton.setOnTouchListener(this);
		pinkButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_pink);
		pinkButton.setOnClickListener(this);
		pinkButton.setOnTouchListener(this);
		orangeButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_orange);
		orangeButton.setOnClickListener(this);
		orangeButton.setOnTouchListener(this);

		violetButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_violet);
		violetButton.setOnClickListener(this);
		violetButton.setOnTouchListener(this);
		underlineButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_underline);
		underlineButton.setOnClickListener(this);
		underlineButton.setOnTouchListener(this);
		strikethroughButton = (Button) menuView.findViewById(R.id.pen_menu_highlight_color_strikethrough);
		strikethroughButton.setOnClickListener(this);
		strikethroughButton.setOnTouchListener(this);
		
		Resources res = context.getResources();
		// Left, center and right selectors give the row rounded ends. They remain only until the
		// first drawColorButton call replaces them with bitmaps.
		yellowButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_left_selector));
		greenButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		blueButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		pinkButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		orangeButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		violetButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		underlineButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_center_selector));
		strikethroughButton.setBackgroundDrawable(res.getDrawable(R.drawable.pen_menu_right_selector));
		
		// Passes the view to the base class, whose preparePopup refuses to show without a content
		// view.
		setContentView(menuView);
	}
	
	/**
	 * rc is the anchor in parent-view coordinates, and ptScreenSize is the screen size used for
	 * clamping. bDrawFromRight is not read here.
	 */
	public void show(View parent, Rect rc, Point ptScreenSize, int yGap, boolean bDrawFromRight, int selectedColorIndex) {
		// Stored before repainting so the ring reflects the caller's current pen rather than the
		// last click.
		this.selectedColorIndex = selectedColorIndex;
		preparePopup();
		
		// 부모 뷰의 화면 내 위치를 얻는다.
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		int offsetX = location[0];
		int offsetY = location[1];
		
		// Shifts rc by the parent's on-screen origin, so the placement below works in screen
		// coordinates, as showAtLocation expects.
		rc = new Rect(rc.left + offsetX, rc.top + offsetY, rc.left + offsetX + rc.width(), rc.top + offsetY + rc.height());
		int anchorWidth = rc.width();
		menuView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int menuHeight = menuView.getMeasuredHeight();
		// The width is measured once and cached. Later calls reuse the first value.
		if (menuWidth == 0) {
			menuWidth = menuView.getMeasuredWidth();
		}
		int margin = 10;
		
		int x = ptScreenSize.x;
		int y = ptScreenSize.y;
		
		// 메뉴 레이아웃의 x좌표를 조정한다. (메뉴가 왼쪽에 표시되는 경우)
		if (rc.left + offsetX + menuWidth > x) {
			// Right-aligns the menu with the anchor: the new left equals the anchor's right minus
			// menuWidth. With right 700 and menuWidth 400 this gives 300, and a negative result is
			// clamped to 5.
			rc.left -= (menuWidth - anchorWidth);
			if (rc.left < 0) {
				rc.left = 5;
			}
		} else {
			// 메뉴가 오른쪽에 표시되는 경우
			if (anchorWidth > menuWidth) {
				// A menu narrower than its anchor is centered on it. Otherwise it stays
				// left-aligned with the anchor.
				rc.left = rc.centerX() - menuWidth / 2;
			}
		}
		
		int yPos = rc.top;
		// Goes above the anchor when the space above (rc.top) exceeds the space below (screen
		// height minus rc.bottom). With top 300, bottom 400 and height 600, 300 > 200 puts it on
		// top.
		boolean onTop = (rc.top > y - rc.bottom) ? true : false;
		if (onTop) {
			// With top 300, menuHeight 150 and yGap 40 this gives 300 - 150 - 20 = 130. A result
			// at or under 20 falls back to the offset on the next line.
			yPos = rc.top - menuHeight - yGap / 2;
			if (yPos <= 20) {
				yPos = rc.top + yGap + menuHeight;
			}
		} else {
			yPos = rc.bottom + yGap;
			// If the menu would pass within margin of the screen bottom, it moves above the
			// anchor's bottom edge instead.
			if (yPos > y - menuHeight - margin) {
				yPos = rc.bottom - menuHeight - yGap;
			}
		}
		
		// Repainting happens after measure, since drawColorButton sizes its bitmaps from the
		// measured button sizes.
		this.refreshButtons();
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, rc.left, yPos);
	}
	
	public void setColorListener(HighlightColorListener listener) {
		this.colorListener = listener;
	}
	
	public void setDismissListener(MenuDismissListener listener) {
		// Makes this object the popup's dismiss callback so onDismiss can forward to the stored
		// listener. Without this call onDismiss never runs.
		setOnDismissListener(this);
		dismissListener = listener;
	}
	
	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * No extra preparation is needed here. preparePopup calls this hook before configuring the
	 * window.
	 */
	@Override
	protected void onPrepareShow() {
	}
	
	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// Dispatches by view id. Ids other than the eight buttons select nothing but still trigger
		// a repaint.
		int id = v.getId();
		if (id == R.id.pen_menu_highlight_color_yellow) {
			// 노란색 버튼 클릭
			this.selectYellowColor();
		} else if (id == R.id.pen_menu_highlight_color_green) {
			// 초록색 버튼 클릭
			this.selectGreenColor();
		} else if (id == R.id.pen_menu_highlight_color_blue) {
			// 파란색 버튼 클릭
			this.selectBlueColor();
		} else if (id == R.id.pen_menu_highlight_color_pink) {
			// 핑크색 버튼 클릭
			this.selectPinkColor();
		} else if (id == R.id.pen_menu_highlight_color_orange) {
			// 주황색 버튼 클릭
			this.selectOrangeColor();
		} else if (id == R.id.pen_menu_highlight_color_violet) {
			// 보라색 버튼 클릭
			this.selectVioletColor();
		} else if (id == R.id.pen_menu_highlight_color_underline) {
			// 언더라인 버튼 클릭
			this.selectUnderline();
		} else if (id == R.id.pen_menu_highlight_color_strikethrough) {
			// 취소선 버튼 클릭
			this.selectStrikethrough();
		}
		// Repaints after the selection so the ring moves right away while the menu stays open.
		this.refreshButtons();
	}
	
	@Override
	public void onDismiss() {
		// The dismiss listener is optional, so a menu without one closes silently.
		if (dismissListener != null) {
			dismissListener.onDismissed();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN paints only the touched button with the pressed background. UP or CANCEL
		// repaints every button, restoring the normal background.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 눌려졌다.
			this.drawColorButton(v.getId(), 1);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// 눌려짐 상태 해제
			this.refreshButtons();
		}
		// Returning false leaves the event unconsumed, so the button still reports the click to
		// onClick.
		return false;
	}
}
