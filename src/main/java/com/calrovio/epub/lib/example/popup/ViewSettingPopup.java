/*
 * Builds a centred, initially hidden reading-settings panel inside the given container and sends
 * each control's choice to the ReaderSettingsAccess host, obtained by casting the Context. onClick
 * routes by view identity to an apply method, which turns the view's resource id into a host
 * setter argument. refresh() does the reverse: it reads every setting from the host, checks the
 * matching radio buttons and syncs fontSizeIndex and its label. Calling refresh before show keeps
 * the controls in step with the host.
 */
package com.calrovio.epub.lib.example.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;

public class ViewSettingPopup implements View.OnClickListener {
	private Context context = null;
	private LayoutInflater inflater = null;

	private FrameLayout container = null;
	private LinearLayout popupView = null;
	private RadioButton fontFamilyOriginal = null;
	private RadioButton fontFamilyOne = null;
	private RadioButton fontFamilyTwo = null;
	private Button fontSizeIncrease = null;
	private Button fontSizeDecrease = null;
	private TextView fontSizeText = null;
	private RadioButton lineHeightOriginal = null;
	private RadioButton lineHeightNarrow = null;
	private RadioButton lineHeightNormal = null;
	private RadioButton lineHeightWide = null;
	private RadioButton alignOriginal = null;
	private RadioButton alignLeft = null;
	private RadioButton alignJustify = null;
	private RadioButton viewModeSingle = null;
	private RadioButton viewModeDual = null;
	private RadioButton viewModeScroll = null;
	private RadioButton backgroundWhite = null;
	private RadioButton backgroundSepia = null;
	private RadioButton backgroundBlack = null;

	private ReaderSettingsAccess host = null;

	/**
	 * Index into host.getFontSizes(); starts at 1 until refresh() copies the host's stored index
	 * over it.
	 */
	private int fontSizeIndex = 1;

	/**
	 * Popup 생성자
	 * 
	 * @param context
	 *            inflate 작업을 하기 위해 전달받음
	 * @param container
	 *            Layout을 붙이기 위해 상위 FrameLayout을 전달 받음.
	 */
	public ViewSettingPopup(Context context, FrameLayout container) {
		this.context = context;
		this.container = container;
		// Throws ClassCastException if the context does not implement ReaderSettingsAccess.
		host = (ReaderSettingsAccess) context;

		initViews();
	}

	/**
	 * The original font maps to -1 and the two choices to 0 and 1; refresh() uses the same numbers
	 * to check a radio button.
	 */
	private void applyFontFamily(int id) {
		if (id == R.id.radio_viewsetting_fontfamily_original) {
			host.setFontIndex(-1);			
		}
		else if (id == R.id.radio_viewsetting_fontfamily_1) {
			host.setFontIndex(0);
		}
		else if (id == R.id.radio_viewsetting_fontfamily_2) {
			host.setFontIndex(1);
		}
	}

	private void applyFontSize(int id) {
		if (id == R.id.btn_reflow_viewsetting_fontsize_increase) {
			// The index is clamped to the array bounds. With 5 sizes and index 4, increase keeps
			// 4; with index 0, decrease keeps 0.
			fontSizeIndex = fontSizeIndex + 1 >= host.getFontSizes().length ? fontSizeIndex : fontSizeIndex + 1;
		} else if (id == R.id.btn_reflow_viewsetting_fontsize_decrease) {
			fontSizeIndex = fontSizeIndex - 1 < 0 ? 0 : fontSizeIndex - 1;
		}

		// The label shows the size value, and the index itself is stored in the host through
		// setPageMargin, which refresh() reads back with getPageMargin.
		fontSizeText.setText("font size : " + host.getFontSizes()[fontSizeIndex]);
		host.setPageMargin(fontSizeIndex);
	}

	/**
	 * Line spacing uses -1 for original and 0 to 2 from narrow to wide, the same values refresh()
	 * decodes.
	 */
	private void applyLineHeight(int id) {
		if (id == R.id.radio_viewsetting_lineheight_original)
			host.setLineSpacing(-1);
		else if (id == R.id.radio_viewsetting_lineheight_narrow)
			host.setLineSpacing(0);
		else if (id == R.id.radio_viewsetting_lineheight_normal)
			host.setLineSpacing(1);
		else if (id == R.id.radio_viewsetting_lineheight_wide)
			host.setLineSpacing(2);
	}

	private void applyAlign(int id) {
		if (id == R.id.radio_viewsetting_align_original)
			host.setTextAlign(TextAlign.ORIGINAL);
		else if (id == R.id.radio_viewsetting_align_left)
			host.setTextAlign(TextAlign.LEFT);
		else if (id == R.id.radio_viewsetting_align_justify)
			host.setTextAlign(TextAlign.JUSTIFY);
	}

	/**
	 * A radio button is already checked by the tap, so a refused mode would leave the wrong one
	 * checked. Dual and scroll therefore re-check the host's actual mode on failure; single
	 * ignores the result.
	 */
	private void applyViewMode(int id) {
		if (id == R.id.radio_viewsetting_viewmode_single)
			host.supportsPageMode(PageMode.SINGLE);
		else if (id == R.id.radio_viewsetting_viewmode_dual) {
			// 적용에 실패하면 현재 모드로 선택을 되돌림
			if(!host.supportsPageMode(PageMode.DUAL)){
				PageMode viewMode = host.getPageMode();
				if( viewMode == PageMode.SINGLE ){
					viewModeSingle.setChecked(true);
				}else if( viewMode == PageMode.DUAL ){
					viewModeDual.setChecked(true);
				}else if( viewMode == PageMode.SCROLL ){
					viewModeScroll.setChecked(true);
				}
			}
		}else if (id == R.id.radio_viewsetting_viewmode_scroll){
			// The same rollback as dual, so the checked button always shows the mode the host
			// really uses.
			if(!host.supportsPageMode(PageMode.SCROLL)){
				PageMode viewMode = host.getPageMode();
				if( viewMode == PageMode.SINGLE ){
					viewModeSingle.setChecked(true);
				}else if( viewMode == PageMode.DUAL ){
					viewModeDual.setChecked(true);
				}else if( viewMode == PageMode.SCROLL ){
					viewModeScroll.setChecked(true);
				}
			}
		}
	}

	private void applyBackground(int id) {
		if (id == R.id.radio_viewsetting_backgroundcolor_white)
			host.setTheme(ThemeColor.WHITE);
		else if (id == R.id.radio_viewsetting_backgroundcolor_sepia)
			host.setTheme(ThemeColor.SEPIA);
		else if (id == R.id.radio_viewsetting_backgroundcolor_black)
			host.setTheme(ThemeColor.BLACK);
	}

	// 레이아웃을 초기화함
	private void initViews() {
		// Inflater 초기화
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Added hidden, so the panel stays invisible until show().
		popupView = (LinearLayout) inflater.inflate(R.layout.example_reflow_popup_viewsetting, null);
		popupView.setVisibility(View.GONE);
		container.addView(popupView);

		fontFamilyOriginal = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_fontfamily_original);
		fontFamilyOne = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_fontfamily_1);
		fontFamilyTwo = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_fontfamily_2);
		fontFamilyOriginal.setOnClickListener(this);
		fontFamilyOne.setOnClickListener(this);
		fontFamilyTwo.setOnClickListener(this);

		fontSizeIncrease = (Button) popupView.findViewById(R.id.btn_reflow_viewsetting_fontsize_increase);
		fontSizeDecrease = (Button) popupView.findViewById(R.id.btn_reflow_viewsetting_fontsize_decrease);
		fontSizeText = (TextView) popupView.findViewById(R.id.text_reflow_viewsetting_fontsize_current_value);
		fontSizeIncrease.setOnClickListener(this);
		fontSizeDecrease.setOnClickListener(this);

		lineHeightOriginal = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_lineheight_original);
		lineHeightNarrow = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_lineheight_narrow);
		lineHeightNormal = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_lineheight_normal);
		lineHeightWide = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_lineheight_wide);
		lineHeightOriginal.setOnClickListener(this);
		lineHeightNarrow.setOnClickListener(this);
		lineHeightNormal.setOnClickListener(this);
		lineHeightWide.setOnClickListener(this);

		alignOriginal = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_align_original);
		alignLeft = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_align_left);
		alignJustify = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_align_justify);
		alignOriginal.setOnClickListener(this);
		alignLeft.setOnClickListener(this);
		alignJustify.setOnClickListener(this);

		viewModeSingle = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_viewmode_single);
		viewModeDual = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_viewmode_dual);
		viewModeScroll = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_viewmode_scroll);
		viewModeSingle.setOnClickListener(this);
		viewModeDual.setOnClickListener(this);
		viewModeScroll.setOnClickListener(this);

		backgroundWhite = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_backgroundcolor_white);
		backgroundSepia = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_backgroundcolor_sepia);
		backgroundBlack = (RadioButton) popupView.findViewById(R.id.radio_viewsetting_backgroundcolor_black);
		backgroundWhite.setOnClickListener(this);
		backgroundSepia.setOnClickListener(this);
		backgroundBlack.setOnClickListener(this);

		// 화면 중앙에 배치
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popupView.getLayoutParams();
		// getLayoutParams returns FrameLayout params because addView attached the view to the
		// FrameLayout container.
		params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		popupView.setLayoutParams(params);
	}

	/**
	 * 화면에 View Setting Popup을 보이게 함
	 */
	public void show() {
		popupView.setVisibility(View.VISIBLE);
	}

	/**
	 * 화면에서 ViewSetting Popoup창을 감춤
	 */
	public void hide() {
		popupView.setVisibility(View.GONE);
	}
	
	/**
	 * 현재까지 Reader에서 설정한 값을 적용함
	 */
	public void refresh() {

		// font family
		int index = host.getFontIndex();
		// A value outside -1 to 1 leaves all font buttons as they were; every other group below
		// works the same way.
		if (index == -1)
			fontFamilyOriginal.setChecked(true);
		else if (index == 0)
			fontFamilyOne.setChecked(true);
		else if (index == 1)
			fontFamilyTwo.setChecked(true);

		// font size
		fontSizeIndex = host.getPageMargin();
		// The stored index is used directly as the array index, so the host must keep it within
		// getFontSizes().
		fontSizeText.setText("font size : " + host.getFontSizes()[fontSizeIndex]);

		// line space
		int lineHeightSpace = host.getLineSpacing();
		if (lineHeightSpace == -1)
			lineHeightOriginal.setChecked(true);
		else if (lineHeightSpace == 0)
			lineHeightNarrow.setChecked(true);
		else if (lineHeightSpace == 1)
			lineHeightNormal.setChecked(true);
		else if (lineHeightSpace == 2)
			lineHeightWide.setChecked(true);

		// text align
		TextAlign textAlign = host.getTextAlign();
		if (textAlign == TextAlign.ORIGINAL)
			alignOriginal.setChecked(true);
		else if (textAlign == TextAlign.LEFT)
			alignLeft.setChecked(true);
		else if (textAlign == TextAlign.JUSTIFY)
			alignJustify.setChecked(true);

		// theme color
		ThemeColor theme = host.getThemeColor();
		if (theme == ThemeColor.WHITE)
			backgroundWhite.setChecked(true);
		else if (theme == ThemeColor.SEPIA)
			backgroundSepia.setChecked(true);
		else if (theme == ThemeColor.BLACK)
			backgroundBlack.setChecked(true);

		// view mode
		PageMode pageMode = host.getPageMode();
		if (pageMode == PageMode.SINGLE)
			viewModeSingle.setChecked(true);
		else if (pageMode == PageMode.DUAL)
			viewModeDual.setChecked(true);
		else if (pageMode == PageMode.SCROLL)
			viewModeScroll.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		// The id picks the exact option inside a group, while the identity checks below pick the
		// group.
		int id = v.getId();

		if (v == fontFamilyOriginal || v == fontFamilyOne || v == fontFamilyTwo) 
			applyFontFamily(id);
		else if (v == fontSizeIncrease || v == fontSizeDecrease) 
			applyFontSize(id);
		else if (v == lineHeightOriginal || v == lineHeightNarrow || v == lineHeightNormal || v == lineHeightWide) 
			applyLineHeight(id);
		else if (v == alignOriginal || v == alignLeft || v == alignJustify) 
			applyAlign(id);
		else if (v == viewModeSingle || v == viewModeDual || v == viewModeScroll) 
			applyViewMode(id);
		else if (v == backgroundWhite || v == backgroundSepia || v == backgroundBlack) 
			applyBackground(id);
	}

}
