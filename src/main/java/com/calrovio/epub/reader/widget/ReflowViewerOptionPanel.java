/*
 * Builds a popup of reader text settings from a layout, wires each button group to its own click
 * listener built with this panel, and routes taps in the font family list to the PageController
 * given through setListener. Selection state flows one way: taps go out to the controller, and the
 * controller later calls setLineHeight, setParagraphAlign, setPageViewMode and setTheme, each of
 * which marks the matching button of its group from an int code. show measures the content and
 * defers placement to a posted runnable, and any dismissal is reported back through onPanelClosed.
 */
package com.calrovio.epub.reader.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.control.PageController;
import com.calrovio.epub.reader.highlight.PopupWindowBase;
import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * The reflow viewer option panel: font family list, font size, line height, paragraph alignment,
 * page view mode and theme. Every choice goes to the controller; the controller calls back the
 * setters below to mark the current values as selected.
 */
public class ReflowViewerOptionPanel extends PopupWindowBase implements AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener, com.calrovio.epub.reader.epub.view.HighlightHost {

    /** Margin kept between the panel and the right edge of its anchor, in dp. */
    private static final int PANEL_X_PADDING_DP = 8;

    /**
     * Stays null until setListener; onItemClick, refresh and onDismiss check it, so before that a
     * font tap only closes the list and nothing is reported.
     */
    PageController controller = null;

    /**
     * The frame and the list inside it are always hidden together, both when the panel is prepared
     * and after a font is picked.
     */
    View fontFamilyListFrame = null;
    ListView fontFamilyListView = null;
    private FontFamilyListAdapter fontFamilyAdapter = null;
    private TextView fontFamilyName = null;

    private View lineHeightNarrow = null;
    private View lineHeightModerate = null;
    private View lineHeightWide = null;
    private View alignLeft = null;
    private View alignJustify = null;
    private View viewModeSingle = null;
    private View viewModeDual = null;
    private View viewModeScroll = null;
    private View themeWhite = null;
    private View themeBlack = null;
    private View themeSepia = null;

    /**
     * Built by ReaderFontController through reflection, so it keeps this public one-argument
     * constructor.
     */
    public ReflowViewerOptionPanel(Context context) {
        super(context);
        setContentViewLayout(R.layout.epub_reflow_viewer_option_panel);
        setOnDismissListener(this);

        View v = this.contentView;
        this.fontFamilyName = (TextView) v.findViewById(R.id.btn_font_family);
        this.fontFamilyName.setOnClickListener(new FontFamilyClickListener(this));
        this.fontFamilyListFrame = v.findViewById(R.id.font_family_list_frame);
        this.fontFamilyListView = (ListView) v.findViewById(R.id.listview_font_family);
        // The adapter gets its fonts only when setListener passes the controller to
        // setFontFamilies.
        this.fontFamilyAdapter = new FontFamilyListAdapter(context);
        this.fontFamilyListView.setAdapter(this.fontFamilyAdapter);
        this.fontFamilyListView.setOnItemClickListener(this);

        // Each button group shares one listener built with this panel, and the group's views are
        // kept in fields so the setters below can mark the current choice.
        FontSizeClickListener fontSizeListener = new FontSizeClickListener(this);
        v.findViewById(R.id.btn_font_size_minus).setOnClickListener(fontSizeListener);
        v.findViewById(R.id.btn_font_size_plus).setOnClickListener(fontSizeListener);

        LineHeightClickListener lineHeightListener = new LineHeightClickListener(this);
        this.lineHeightNarrow = v.findViewById(R.id.btn_line_height_narrow);
        this.lineHeightModerate = v.findViewById(R.id.btn_line_height_moderate);
        this.lineHeightWide = v.findViewById(R.id.btn_line_height_wide);
        this.lineHeightNarrow.setOnClickListener(lineHeightListener);
        this.lineHeightModerate.setOnClickListener(lineHeightListener);
        this.lineHeightWide.setOnClickListener(lineHeightListener);

        ParagraphAlignClickListener alignListener = new ParagraphAlignClickListener(this);
        this.alignLeft = v.findViewById(R.id.btn_paragraph_align_left);
        this.alignJustify = v.findViewById(R.id.btn_paragraph_align_justify);
        this.alignLeft.setOnClickListener(alignListener);
        this.alignJustify.setOnClickListener(alignListener);

        PageViewModeClickListener viewModeListener = new PageViewModeClickListener(this);
        this.viewModeSingle = v.findViewById(R.id.btn_page_view_mode_single);
        this.viewModeDual = v.findViewById(R.id.btn_page_view_mode_dual);
        this.viewModeScroll = v.findViewById(R.id.btn_page_view_mode_scroll);
        this.viewModeSingle.setOnClickListener(viewModeListener);
        this.viewModeDual.setOnClickListener(viewModeListener);
        this.viewModeScroll.setOnClickListener(viewModeListener);

        ThemeClickListener themeListener = new ThemeClickListener(this);
        this.themeWhite = v.findViewById(R.id.btn_theme_white);
        this.themeBlack = v.findViewById(R.id.btn_theme_black);
        this.themeSepia = v.findViewById(R.id.btn_theme_sepia);
        this.themeWhite.setOnClickListener(themeListener);
        this.themeBlack.setOnClickListener(themeListener);
        this.themeSepia.setOnClickListener(themeListener);
    }

    @Override
    protected void onPrepareShow() {
        // The font family list opens only on request.
        this.fontFamilyListFrame.setVisibility(View.GONE);
        this.fontFamilyListView.setVisibility(View.GONE);
    }

    /**
     * Must run before the panel is used: it stores the controller for later taps and hands it to
     * the adapter; calling it again swaps both.
     */
    public void setListener(PageController controller) {
        this.controller = controller;
        this.fontFamilyAdapter.setFontFamilies(controller);
    }

    /**
     * Shows the panel below the anchor view, moved up when its bottom would pass limitY.
     */
    public void show(View anchor, int limitY) {
        // Measuring with no size limits before the post means the content's measured size is
        // already set when the runnable places the panel against limitY.
        preparePopup();
        this.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Converts the 8 dp margin to pixels, e.g. 8 × 2.0 = 16 px on a density 2.0 screen.
        int panelXpadding = (int) (PANEL_X_PADDING_DP * DeviceUtils.getDensity(this.context));
        // The anchor's screen location is captured now, and placement is posted to the calling
        // thread's queue so it runs after the current work; new Handler() needs a thread with a
        // Looper, such as the main thread.
        new Handler().post(new PopupShowRunnable(this, location, anchor, panelXpadding, limitY));
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    /**
     * Reloads the font rows and the current font name from the controller.
     */
    public void refresh() {
        // Rows are redrawn even without a controller; only the font name label waits for one.
        this.fontFamilyAdapter.notifyDataSetChanged();
        if (this.controller != null) {
            this.fontFamilyName.setText(this.controller.getCurrentFontName());
        }
    }

    public void setLineHeight(int lineHeight) {
        // Code 2 marks narrow, 3 moderate and 4 wide; any other value leaves all three unselected.
        this.lineHeightNarrow.setSelected(lineHeight == 2);
        this.lineHeightModerate.setSelected(lineHeight == 3);
        this.lineHeightWide.setSelected(lineHeight == 4);
    }

    public void setParagraphAlign(int alignType) {
        // Code 3 marks left and 2 marks justify; any other code selects neither.
        this.alignLeft.setSelected(alignType == 3);
        this.alignJustify.setSelected(alignType == 2);
    }

    public void setPageViewMode(int viewMode) {
        // Code 2 marks single, 3 dual and 4 scroll; other values clear all three.
        this.viewModeSingle.setSelected(viewMode == 2);
        this.viewModeDual.setSelected(viewMode == 3);
        this.viewModeScroll.setSelected(viewMode == 4);
    }

    public void setTheme(int themeCode) {
        // Code 1 marks white, 2 black and 3 sepia; other values clear all three.
        this.themeWhite.setSelected(themeCode == 1);
        this.themeBlack.setSelected(themeCode == 2);
        this.themeSepia.setSelected(themeCode == 3);
    }

    /**
     * A tap on a font row selects that font and closes the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position goes straight to selectFont as the font index.
        if (this.controller != null) {
            this.controller.selectFont(position);
        }
        this.fontFamilyListFrame.setVisibility(View.GONE);
        this.fontFamilyListView.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss() {
        // Every dismissal is reported, whether it came from a tap outside the panel or from code.
        if (this.controller != null) {
            this.controller.onPanelClosed();
        }
    }
}
