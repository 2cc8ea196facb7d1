/*
 * Shows and edits reading preferences held in PreferenceStore: font size steps, line height,
 * paragraph alignment, page turn effect, tap to turn pages, page view mode, background theme, read
 * aloud and forced vertical right-to-left. onCreate must call initViews before bindSettings,
 * because binding fills the spinners and switches that initViews looked up. Spinner positions map
 * to stored codes through fixed tables that appear twice: in the select methods, which go from
 * code to position, and in onItemSelected, which goes from position to code. Each change is
 * written to the store when its widget reports it. The reset button writes initial values both to
 * the store and to the widgets.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.ItemAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.model.ColorStyle;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;

import java.util.ArrayList;

public class Settings extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Built from this activity when the field is initialized, before onCreate runs. It is
     * registered on settingsLayout as the last step of onCreate.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new SettingsPreDrawListener(this);

    /**
     * Assigned in onCreate before any listener is attached; onCheckedChanged reads e-ink mode
     * through it.
     */
    Context context;
    LinearLayout settingsLayout;

    private Switch readAloudTtsSwitch;

    private Switch jpForceVerticalRtlSwitch;

    private ActionBar actionBar;
    private LinearLayout actionBarVersionLayout;
    private TextView versionNameText;

    private LinearLayout devTestLayout; // Devtest

    private Switch devTestSwitch; // Devtest

    private TextView resetReadingButton;

    private ImageView fontSizeDownButton;
    private TextView  fontSizeText;
    private ImageView fontSizeUpButton;

    private Spinner lineHeightSpinner;
    /**
     * Each of these lists holds ColorStyle entries whose order defines the spinner positions and
     * whose id is the code stored for that position.
     */
    private ArrayList lineHeightItems;
    private ItemAdapter lineHeightAdapter;

    private Spinner paragraphAlignSpinner;
    private ArrayList paragraphAlignItems;
    private ItemAdapter paragraphAlignAdapter;

    private LinearLayout pageTurnEffectLayout;
    private Switch pageTurnEffectSwitch;

    private Switch tapToTurnPagesSwitch;

    private Spinner pageViewModeSpinner;
    private ArrayList pageViewModeItems;
    private ItemAdapter pageViewModeAdapter;

    private Spinner backgroundThemeSpinner;
    private ArrayList backgroundThemeItems;
    private ItemAdapter backgroundThemeAdapter;


    /**
     * Builds four entries with ids 1 to 4 in order, so position p holds id p + 1. selectLineHeight
     * and onItemSelected both depend on this order.
     */
    private void initLineHeightItems() {
	lineHeightItems = new ArrayList();

	ColorStyle item = new ColorStyle();
	item.id = 1;
	item.name = getResources().getString(R.string.label_not_set);
	lineHeightItems.add(item);

	item = new ColorStyle();
	item.id = 2;
	item.name = getResources().getString(R.string.label_narrow);
	lineHeightItems.add(item);

	item = new ColorStyle();
	item.id = 3;
	item.name = getResources().getString(R.string.label_normal);
	lineHeightItems.add(item);

	item = new ColorStyle();
	item.id = 4;
	item.name = getResources().getString(R.string.label_wide);
	lineHeightItems.add(item);
    }

    /**
     * Turns a stored line-height code into a spinner position; for example, code 3 selects
     * position 2. A code outside 1 to 4 leaves the current selection unchanged.
     */
    void selectLineHeight(int height) {
	switch (height) {
	case 1:
	    lineHeightSpinner.setSelection(0);
	    break;
	case 2:
	    lineHeightSpinner.setSelection(1);
	    break;
	case 3:
	    lineHeightSpinner.setSelection(2);
	    break;
	case 4:
	    lineHeightSpinner.setSelection(3);
	    break;
	}
    }

    /**
     * Moves the stored font size index one step within 0 to FONT_SIZES.length - 1 and shows the
     * result one-based. For example, index 4 incremented is stored as 5 and shown as 6. At either
     * end the method returns without writing or updating the label.
     */
    private void changeFontSize(boolean isIncrement) {
	int fontIndex = PreferenceStore.getUserDefaultFontSizeIndex(this);

	if (isIncrement) {
	    if (fontIndex == (AppConfig2.FONT_SIZES.length - 1)) return;
	    // The pre-increment means the stored value and the label below both use the new index.
	    PreferenceStore.setUserDefaultFontSizeIndex(this, ++fontIndex);
	} else {
	    if (fontIndex == 0) return;
	    PreferenceStore.setUserDefaultFontSizeIndex(this, --fontIndex);
	}

	fontSizeText.setText("" + (fontIndex + 1));
    }

    /**
     * Builds three entries with ids 1 to 3 in order, so position p maps to id p + 1.
     */
    private void initParagraphAlignItems() {
	paragraphAlignItems = new ArrayList();

	ColorStyle item = new ColorStyle();
	item.id = 1;
	item.name = getResources().getString(R.string.label_not_set);
	paragraphAlignItems.add(item);

	item = new ColorStyle();
	item.id = 2;
	item.name = getResources().getString(R.string.label_justify);
	paragraphAlignItems.add(item);

	item = new ColorStyle();
	item.id = 3;
	item.name = getResources().getString(R.string.label_left);
	paragraphAlignItems.add(item);
    }


    /**
     * Turns an alignment code into a position. resetReadingSettings passes 1, which selects
     * position 0; codes other than 1 to 3 are ignored.
     */
    final void selectParagraphAlign(int align) {
	switch (align) {
	case 1:
	    paragraphAlignSpinner.setSelection(0);
	    break;
	case 2:
	    paragraphAlignSpinner.setSelection(1);
	    break;
	case 3:
	    paragraphAlignSpinner.setSelection(2);
	    break;
	}
    }

    /**
     * The page view mode ids start at 2, not 1: positions 0, 1 and 2 hold ids 2, 3 and 4, so
     * position p maps to id p + 2.
     */
    private void initPageViewModeItems() {
	pageViewModeItems = new ArrayList();

	ColorStyle item = new ColorStyle();
	item.id = 2;
	item.name = getResources().getString(R.string.label_single);
	pageViewModeItems.add(item);

	item = new ColorStyle();
	item.id = 3;
	item.name = getResources().getString(R.string.label_dual);
	pageViewModeItems.add(item);


	item = new ColorStyle();
	item.id = 4;
	item.name = getResources().getString(R.string.label_scroll);
	pageViewModeItems.add(item);
    }

    /**
     * Code 2 selects position 0 and code 4 selects position 2. Any code other than 2, 3 or 4
     * leaves the spinner as it is.
     */
    final void selectPageViewMode(int pageMode) {
	switch (pageMode) {
	case 2:
	    pageViewModeSpinner.setSelection(0);
	    break;
	case 3:
	    pageViewModeSpinner.setSelection(1);
	    break;
	case 4:
	    pageViewModeSpinner.setSelection(2);
	    break;
	}
    }

    /**
     * Besides id and name, each theme entry sets the spinner background and dropdown background
     * drawables. The white and sepia entries also set a text color; the black entry leaves
     * colorRes at the ColorStyle default.
     */
    private void initBackgroundThemeItems() {
	backgroundThemeItems = new ArrayList();

	ColorStyle item = new ColorStyle();
	item.id = 1;
	item.name = getResources().getString(R.string.label_white);
	item.colorRes = R.color.black;
	item.backgroundRes = R.drawable.app_settings_spinner_bg_white;
	item.dropdownBackgroundRes = R.drawable.app_settings_spinner_dropdown_bg_9_white;
	backgroundThemeItems.add(item);

	item = new ColorStyle();
	item.id = 2;
	item.name = getResources().getString(R.string.label_black);
	item.backgroundRes = R.drawable.app_settings_spinner_bg_black;
	item.dropdownBackgroundRes = R.drawable.app_settings_spinner_dropdown_bg_9_black;
	backgroundThemeItems.add(item);

	item = new ColorStyle();
	item.id = 3;
	item.name = getResources().getString(R.string.label_sepia);
	item.colorRes = R.color.app_settings_text_color_above_sepia;
	item.backgroundRes = R.drawable.app_settings_spinner_bg_sepia;
	item.dropdownBackgroundRes = R.drawable.app_settings_spinner_dropdown_bg_9_sepia;
	backgroundThemeItems.add(item);
    }

    /**
     * Codes 1 to 3 map to positions 0 to 2, matching the order of entries built in
     * initBackgroundThemeItems.
     */
    final void selectBackgroundTheme(int bookBackground) {
	switch (bookBackground) {
	case 1:
	    backgroundThemeSpinner.setSelection(0);
	    break;
	case 2:
	    backgroundThemeSpinner.setSelection(1);
	    break;
	case 3:
	    backgroundThemeSpinner.setSelection(2);
	    break;
	}
    }

    /**
     * Sets up the action bar and looks up the widgets with findViewById, so it must run after
     * setContentView. It registers this activity as the click, item-selected or checked-change
     * listener on the buttons, spinners and switches it wires.
     */
    private void initViews() {
	actionBar = getActionBar();
	actionBar.setHomeButtonEnabled(true);
	actionBar.setDisplayHomeAsUpEnabled(true);
	actionBar.setDisplayShowTitleEnabled(true);
	actionBar.setTitle(getResources().getString(R.string.label_settings));

	// Use a transparent logo
	actionBar.setDisplayUseLogoEnabled(true);
	actionBar.setLogo(new ColorDrawable(this.getResources().getColor(R.color.transparent)));

	// Replace logo with our layout
	actionBar.setDisplayShowCustomEnabled(true);
	// Inflating with a null parent drops the layout root's own layout params. The
	// ActionBar.LayoutParams below supply wrap-content size and right-side, vertically centered
	// placement instead.
	actionBarVersionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_showing_version_name, null);

	final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	actionBar.setCustomView(actionBarVersionLayout, params);

	// This lookup goes through the activity's window. It finds the version text because
	// setCustomView has already attached the inflated layout to the action bar.
	versionNameText = (TextView) findViewById(R.id.app_version_name_text);
	Resources resources = getResources();
	String version_format = resources.getString(R.string.app_version_format);
	String version_name = resources.getString(R.string.app_version_name);
	// The version name is the only argument passed to the format string.
	String version_text = String.format(version_format, version_name);
	versionNameText.setText(version_text);

	settingsLayout = (LinearLayout) findViewById(R.id.app_settings_layout);

	// dev test
	devTestLayout = (LinearLayout) findViewById(R.id.app_settings_layout_dev_test);
	// The dev test row is hidden here regardless of the layout, so devTestSwitch is not shown.
	devTestLayout.setVisibility(View.GONE);
	devTestSwitch = (Switch) findViewById(R.id.dev_test_switch);
	resetReadingButton = (TextView) findViewById(R.id.app_settings_btn_reading_reset);
	resetReadingButton.setOnClickListener(this);

	// Font size
	fontSizeDownButton = (ImageView) findViewById(R.id.font_size_btn_down);
	fontSizeDownButton.setOnClickListener(this);
	fontSizeText = (TextView) findViewById(R.id.font_size_textview);
	fontSizeUpButton = (ImageView) findViewById(R.id.font_size_btn_up);
	fontSizeUpButton.setOnClickListener(this);

	lineHeightSpinner = (Spinner) findViewById(R.id.app_settings_spinner_line_height);
	lineHeightSpinner.setOnItemSelectedListener(this);

	paragraphAlignSpinner = (Spinner) findViewById(R.id.app_settings_spinner_paragraph_align);
	paragraphAlignSpinner.setOnItemSelectedListener(this);

	// Page Turn Effect
	pageTurnEffectLayout = (LinearLayout) findViewById(R.id.app_settings_layout_page_turn_effect);
	// Made visible explicitly, whatever visibility the layout declares.
	pageTurnEffectLayout.setVisibility(View.VISIBLE);

	pageTurnEffectSwitch = (Switch) findViewById(R.id.page_turn_effect_switch);
	pageTurnEffectSwitch.setOnCheckedChangeListener(this);

	tapToTurnPagesSwitch = (Switch) findViewById(R.id.using_tap_to_turn_pages_switch);
	tapToTurnPagesSwitch.setOnCheckedChangeListener(this);

	pageViewModeSpinner = (Spinner) findViewById(R.id.app_settings_spinner_page_view_mode);
	pageViewModeSpinner.setOnItemSelectedListener(this);

	backgroundThemeSpinner = (Spinner) findViewById(R.id.app_settings_spinner_background_theme);
	backgroundThemeSpinner.setOnItemSelectedListener(this);

	readAloudTtsSwitch = (Switch) findViewById(R.id.read_aloud_tts_switch);
	readAloudTtsSwitch.setOnCheckedChangeListener(this);

	jpForceVerticalRtlSwitch = (Switch) findViewById(R.id.jp_force_to_vertical_rtl_switch);
	jpForceVerticalRtlSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Applies the stored screen brightness, shows the stored font size one-based, and attaches a
     * freshly built adapter to each of the four spinners. It also sets the four wired switches
     * from the store. It relies on the widgets found in initViews.
     */
    private void bindSettings() {
	// Set screen bright
	DeviceUtils.setBrightness(this, PreferenceStore.getScreenBright(this));

	// Repeats the lookup already done in initViews and yields the same view.
	fontSizeText = (TextView) findViewById(R.id.font_size_textview);
	fontSizeText.setText("" + (PreferenceStore.getUserDefaultFontSizeIndex(this) + 1));

	// Line height
	initLineHeightItems();
	lineHeightAdapter = new ItemAdapter(this, lineHeightItems);
	lineHeightSpinner.setAdapter(lineHeightAdapter);

	// Paragraph align
	initParagraphAlignItems();
	paragraphAlignAdapter = new ItemAdapter(this, paragraphAlignItems);
	paragraphAlignSpinner.setAdapter(paragraphAlignAdapter);

	// Page Turn Effect
	pageTurnEffectSwitch.setChecked(PreferenceStore.getUsingReflowPageCurl(this));
	// setChecked fires onCheckedChanged only when the state actually changes, and the listener is
	// already attached. A stored true therefore writes the same value back to the store and, in
	// e-ink mode, briefly disables the switch.
	tapToTurnPagesSwitch.setChecked(PreferenceStore.getUsingTapToTurnPages(this));

	// Page View Mode
	initPageViewModeItems();
	pageViewModeAdapter = new ItemAdapter(this, pageViewModeItems);
	pageViewModeSpinner.setAdapter(pageViewModeAdapter);

	// Background Theme
	initBackgroundThemeItems();
	backgroundThemeAdapter = new ItemAdapter(this, backgroundThemeItems);
	backgroundThemeSpinner.setAdapter(backgroundThemeAdapter);

	// Reading
	readAloudTtsSwitch.setChecked(PreferenceStore.getReadAloudTts(this));
	jpForceVerticalRtlSwitch.setChecked(PreferenceStore.getJpForceToVerticalRtl(this));
    }

    /**
     * Each setting is written to PreferenceStore first and then mirrored in its widget. Font size,
     * line height, page turn effect, view mode and background take the store's initial values.
     * Alignment 1 and true for tap to turn, read aloud and forced vertical are fixed here. The
     * widget updates may fire the listeners, which only store the same values again.
     */
    private void resetReadingSettings() {
	// Reset font size
	int fontIndex = PreferenceStore.getUserInitialFontSizeIndex(this);
	PreferenceStore.setUserDefaultFontSizeIndex(this, fontIndex);
	// The label is one-based, so initial index 0 shows as 1.
	fontSizeText.setText("" + (fontIndex + 1));

	// Reset line height
	int initialLineHeight = PreferenceStore.getUserInitialLineHeight(this);
	PreferenceStore.setUserDefaultLineHeight(this, initialLineHeight);
	selectLineHeight(initialLineHeight);

	// Reset paragraph align
	int initialParagraphAlignment = 1;
	PreferenceStore.setUserDefaultTextAlign(this, initialParagraphAlignment);
	selectParagraphAlign(initialParagraphAlignment);

	// Reset page turn effect
	boolean initialPageTurnEffect = PreferenceStore.getInitialUsingPageTurnEffect(this);
	PreferenceStore.setUsingReflowPageCurl(this, Boolean.valueOf(initialPageTurnEffect));
	pageTurnEffectSwitch.setChecked(initialPageTurnEffect);

	// Reset tap to turn pages
	boolean initialTapToTurnPages = true;
	PreferenceStore.setUsingTapToTurnPages(this, Boolean.valueOf(initialTapToTurnPages));
	tapToTurnPagesSwitch.setChecked(initialTapToTurnPages);

	// Reset view mode
	int initialPageConfig = PreferenceStore.getInitialPageConfig(this);
	PreferenceStore.setPageConfig(this, initialPageConfig);
	selectPageViewMode(initialPageConfig);

	// Reset background theme
	int initialBookBackgroundTheme = PreferenceStore.getInitialBookBackground(this);
	PreferenceStore.setBookBackground(this, initialBookBackgroundTheme);
	selectBackgroundTheme(initialBookBackgroundTheme);

	// Reset reading
	boolean initialReadAloudTts = true;
	PreferenceStore.setReadAloudTts(this, Boolean.valueOf(initialReadAloudTts));
	readAloudTtsSwitch.setChecked(initialReadAloudTts);
	boolean initialJpForceToVerticalRtl = true;
	PreferenceStore.setJpForceToVerticalRtl(this, Boolean.valueOf(initialJpForceToVerticalRtl));
	jpForceVerticalRtlSwitch.setChecked(initialJpForceToVerticalRtl);
    }

    /**
     * Replaces the default back handling: the activity finishes with no enter animation for the
     * screen below and slides out to the right.
     */
    @Override
    public void onBackPressed() {
	finish();
	overridePendingTransition(0, R.anim.slide_out_right);
    }

    // CompoundButton.OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
	// Only enabled buttons are handled. In e-ink mode the button is disabled before its value is
	// saved, and an EnableButtonRunnable for it is posted 200 ms later. Any change event arriving
	// while the button is disabled fails the isEnabled check and is not stored.
	boolean isEinkMode = PreferenceStore.isEinkMode(context);
	if (button.isEnabled()) {
	    if (isEinkMode) {
		button.setEnabled(false);
	    }
	    int viewId = button.getId();

	    // The dev test switch writes to the same preference as the vertical right-to-left switch.
	    if (viewId == R.id.dev_test_switch) { // Devtest
		PreferenceStore.setJpForceToVerticalRtl(this, Boolean.valueOf(checked));
	    } else if (viewId == R.id.page_turn_effect_switch) {
		PreferenceStore.setUsingReflowPageCurl(this, Boolean.valueOf(checked));
	    } else if (viewId == R.id.using_tap_to_turn_pages_switch) {
		PreferenceStore.setUsingTapToTurnPages(this, Boolean.valueOf(checked));
	    } else if (viewId == R.id.read_aloud_tts_switch) {
		PreferenceStore.setReadAloudTts(this, Boolean.valueOf(checked));
	    } else if (viewId == R.id.jp_force_to_vertical_rtl_switch) {
		PreferenceStore.setJpForceToVerticalRtl(this, Boolean.valueOf(checked));
	    }

	    if (isEinkMode) {
		// Handler() binds to the calling thread's looper. This callback runs on the UI thread, so
		// the runnable is posted there.
		new Handler().postDelayed(new EnableButtonRunnable(this, button),200);
	    }
	}
    }

    @Override
    public void onClick(View view) {
	// Handles the reset button and the two font size buttons; clicks from any other view fall
	// through with no effect.
	int viewId = view.getId();
	if (viewId == R.id.app_settings_btn_reading_reset) {
	    resetReadingSettings();
	} else if (viewId == R.id.font_size_btn_down) {
	    changeFontSize(false);
	} else if (viewId == R.id.font_size_btn_up) {
	    changeFontSize(true);
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The layout must be set before initViews, because every findViewById lookup depends on it.
	setContentView(R.layout.epub_settings);

	// context must be set before any listener can fire, since onCheckedChanged reads it.
	context = this;
	initViews();

	// Must come after initViews, because binding calls methods on the spinners and switches found
	// there.
	bindSettings();

	// Added only after the widgets are bound, so the listener runs before the first draw of a
	// fully populated layout.
	settingsLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    // AdapterView.OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
	// Identifies the spinner by comparing parent with each field, then stores the code for the
	// chosen position. Line height, alignment and background store position + 1, and view mode
	// stores position + 2. For example, choosing position 1 in the view mode spinner stores page
	// config 3. Positions beyond each table store nothing.
	if (parent.equals(lineHeightSpinner)) {
	    switch (position) {
	    case 0:
		PreferenceStore.setUserDefaultLineHeight(this, 1);
		break;
	    case 1:
		PreferenceStore.setUserDefaultLineHeight(this, 2);
		break;
	    case 2:
		PreferenceStore.setUserDefaultLineHeight(this, 3);
		break;
	    case 3:
		PreferenceStore.setUserDefaultLineHeight(this, 4);
		break;
	    }
	} else if (parent.equals(paragraphAlignSpinner)) {
	    switch (position) {
	    case 0:
		PreferenceStore.setUserDefaultTextAlign(this, 1);
		break;
	    case 1:
		PreferenceStore.setUserDefaultTextAlign(this, 2);
		break;
	    case 2:
		PreferenceStore.setUserDefaultTextAlign(this, 3);
		break;
	    }
	} else if (parent.equals(pageViewModeSpinner)) {
	    switch (position) {
	    case 0:
		PreferenceStore.setPageConfig(this, 2);
		break;
	    case 1:
		PreferenceStore.setPageConfig(this, 3);

		break;
	    case 2:
		PreferenceStore.setPageConfig(this, 4);
		break;
	    }
	} else if (parent.equals(backgroundThemeSpinner)) {
	    switch (position) {
	    case 0:
		PreferenceStore.setBookBackground(this, 1);
		break;
	    case 1:
		PreferenceStore.setBookBackground(this, 2);
		break;
	    case 2:
		PreferenceStore.setBookBackground(this, 3);
		break;
	    }
	}

    }

    /**
     * Losing a selection leaves every stored preference unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    // Closes this activity when the action bar home button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
	// Only the home item is handled here; every other item returns the superclass result.
	boolean ret = false;
	switch (menuItem.getItemId()) {
	case android.R.id.home:
	    // Set transition when closed this activity
	    finish();
	    // Uses the same exit animation as onBackPressed, so both ways of leaving look the same.
	    overridePendingTransition(0,R.anim.slide_out_right);

	    ret = true;
	    break;
	default:
	    ret = super.onOptionsItemSelected(menuItem);
	    break;
	}
	return ret;
    }
}
