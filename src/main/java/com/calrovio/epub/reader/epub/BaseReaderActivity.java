/*
 * Base for the EPUB reader screens: it supplies do-nothing hooks and fixed default answers for
 * pagination, page turns, web view lifecycle, search, memos and settings, so a subclass overrides
 * only what it needs, with getCurrentLeftView as the one abstract member. It holds the book
 * settings in bookInfo and a ReaderFontController built with this activity, which calls back into
 * applySetting, onRefresh, onSettingsChanged and getLanguage as its option panel is used.
 * applyLayoutWidths sizes the toolbars, quick menu and popup from the navigation bar size and a
 * drawable's width.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.compat.SdkVersion;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DeviceUtils;

public abstract class BaseReaderActivity extends BaseTtsActivity {
    BookInfo cachedBookInfo = new BookInfo();
    /**
     * Settings of the open book. The font controller copies this object each time its panel opens
     * and edits the copy, not this instance, so new values reach the reader only through
     * applySetting.
     */
    BookInfo bookInfo = new BookInfo();
    /**
     * Built during field initialization, before any subclass constructor body runs, with this
     * activity as its host; it creates its FontManager at the same moment.
     */
    ReaderFontController fontPanel = new ReaderFontController(this);

    /**
     * Hooks here do nothing and predicates return a fixed value, so a subclass that overrides none
     * of them allows every page turn and flip and reports two-page mode and a double spread.
     */
    void showPanelOnLoad() {
    }

    void onPaginationStart() {
    }

    void onPaginationEnd() {
    }

    int getSpreadStatus() {
        return 1;
    }

    boolean hasPreviousPage() {
        return true;
    }

    boolean hasNextPage() {
        return true;
    }

    void checkBookmarkOnLoad() {
    }

    void onReaderReset() {
    }

    void postCurlRedraw() {
    }

    boolean isTwoPageMode() {
        return true;
    }

    void captureSpreadBitmaps() {
    }

    int getCurlPageCount() {
        return 1;
    }

    boolean consumePendingTurn() {
        return true;
    }

    void postRefreshMessage() {
    }

    /**
     * Must return a live view whenever getLanguage can be called, because getLanguage dereferences
     * it with no null check; the font controller calls getLanguage each time its panel opens.
     */
    abstract ReflowWebView getCurrentLeftView();

    void onMemoMenuReady() {
    }

    void onSearchMenuReady() {
    }

    // Pads the toolbars and menus so they are not covered by the navigation bar.
    protected void applyLayoutWidths(int pageMode, LinearLayout toolbar1, LinearLayout toolbar1Inner, LinearLayout toolbar2Inner, LinearLayout toolbar2Btn, LinearLayout toolbar3, LinearLayout quickMenu, LinearLayout popupContainer) {
        // With AppConfig2.syncEnabled set, the method leaves every layout untouched.
        if (!AppConfig2.syncEnabled) {
            int popupWidth;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth without allocating pixels; the thumb drawable's
            // width then serves as the margin unit for the popup.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_bright_thumb, opts);
            int popupMargin = opts.outWidth;
            // Navigation bar sizing happens only from KitKat on and only when the device has no
            // key 4; otherwise only the popup in page mode 4 is resized.
            if (DeviceUtils.getSdkVersion() >= SdkVersion.KITKAT.apiLevel && !DeviceUtils.hasDeviceKey(4)) {
                int toolbarHeight = 0;
                int quickMenuWidth = 0;
                int navSize = DeviceUtils.getDisplaySizeMode(this, this.context);
                Point navigationSize = DeviceUtils.getNavigationBarSize(this.context);
                // Mode 1 puts the bar's height into the toolbar heights and mode 2 puts its width
                // into the widths; any other mode leaves both at 0, so those toolbars and menus
                // collapse to zero size.
                if (navSize == 1) {
                    toolbarHeight = navigationSize.y;
                } else if (navSize == 2) {
                    quickMenuWidth = navigationSize.x;
                }
                // In page mode 4 toolbar1 sits in a RelativeLayout and has an inner bar to size
                // too; in other modes it sits in a LinearLayout. Each cast must match the parent
                // layout, or it throws ClassCastException.
                if (pageMode == 4) {
                    RelativeLayout.LayoutParams toolbar1Lp = (RelativeLayout.LayoutParams) toolbar1.getLayoutParams();
                    toolbar1Lp.height = toolbarHeight;
                    toolbar1.setLayoutParams(toolbar1Lp);
                    LinearLayout.LayoutParams toolbar1InnerLp = (LinearLayout.LayoutParams) toolbar1Inner.getLayoutParams();
                    toolbar1InnerLp.height = toolbarHeight;
                    toolbar1Inner.setLayoutParams(toolbar1InnerLp);
                } else {
                    LinearLayout.LayoutParams toolbar1Lp = (LinearLayout.LayoutParams) toolbar1.getLayoutParams();
                    toolbar1Lp.height = toolbarHeight;
                    toolbar1.setLayoutParams(toolbar1Lp);
                }
                RelativeLayout.LayoutParams toolbar2InnerLp = (RelativeLayout.LayoutParams) toolbar2Inner.getLayoutParams();
                toolbar2InnerLp.width = quickMenuWidth;
                toolbar2Inner.setLayoutParams(toolbar2InnerLp);
                if (pageMode == 4) {
                    LinearLayout.LayoutParams toolbar2BtnLp = (LinearLayout.LayoutParams) toolbar2Btn.getLayoutParams();
                    // The button gets 1.3 times the bar width, truncated: a 100 px bar gives 130
                    // px.
                    toolbar2BtnLp.width = (int) (1.3d * ((double) quickMenuWidth));
                    toolbar2Btn.setLayoutParams(toolbar2BtnLp);
                } else {
                    RelativeLayout.LayoutParams toolbar2BtnLp = (RelativeLayout.LayoutParams) toolbar2Btn.getLayoutParams();
                    toolbar2BtnLp.width = quickMenuWidth;
                    toolbar2Btn.setLayoutParams(toolbar2BtnLp);
                }
                LinearLayout.LayoutParams toolbar3Lp = (LinearLayout.LayoutParams) toolbar3.getLayoutParams();
                toolbar3Lp.width = quickMenuWidth;
                toolbar3.setLayoutParams(toolbar3Lp);
                if (pageMode == 4) {
                    FrameLayout.LayoutParams popupLp = (FrameLayout.LayoutParams) popupContainer.getLayoutParams();
                    // Popup width is the widened button plus four thumb widths: a 100 px bar and a
                    // 30 px thumb give 130 + 120 = 250 px.
                    popupLp.width = ((int) (1.3d * ((double) quickMenuWidth))) + (popupMargin * 4);
                    popupContainer.setLayoutParams(popupLp);
                }
                LinearLayout.LayoutParams quickMenuLp = (LinearLayout.LayoutParams) quickMenu.getLayoutParams();
                quickMenuLp.width = quickMenuWidth;
                quickMenu.setLayoutParams(quickMenuLp);
            } else if (pageMode == 4) {
                // Without bar sizing the popup keeps only the four-thumb margin, for example 120
                // px for a 30 px thumb.
                popupWidth = popupMargin * 4;
                FrameLayout.LayoutParams mPopupFrameLp = (FrameLayout.LayoutParams) popupContainer.getLayoutParams();
                mPopupFrameLp.width = popupWidth;
                popupContainer.setLayoutParams(mPopupFrameLp);
            }
        }
    }

    void onPopupAction(int typeAction, String accountId, boolean eventStatus) {
    }

    void disableHighlightOnOther(WebView webView) {
    }

    void loadOnOtherView(WebView webView, String currentPageName) {
    }

    void loadOnOtherViewAt(WebView webView, String currentPageName, int pageBitmapIndex) {
    }

    void loadPairOnOtherView(WebView webView, String currentPageName, String baseUrl) {
    }

    void onWebViewAttached(ReflowWebView webView) {
    }

    void navigateToAnchor(AnchorNode handlerNode, int clickX) {
    }

    void onPageSpanChanged(BookInfo currentSetting, int pageIndex, int scrollOffset) {
    }

    void loadChapterAt(String currentPageName, String noteId, int chapterSpineLoadMode) {
    }

    void onLinkOpened(String pdfFileName, String imgFileName, String localBaseUrl) {
    }

    void onSettingChangedAt(boolean progressChanged, int typeRefresh, String languageCode) {
    }

    boolean handleNavigation(int pageProgress, int eventFromY, int eventY, String eventDirection) {
        return true;
    }

    /**
     * Returns false by default; ReaderFontController ignores the result and updates its own copy
     * regardless.
     */
    boolean applySetting(SettingKey settingKey, int intValue) {
        return false;
    }

    boolean isDoubleSpread() {
        return true;
    }

    /**
     * Reads the language declared in the current left page's HTML; ReaderFontController maps it to
     * a font language and falls back to English when it is unknown.
     */
    String getLanguage() {
        return getCurrentLeftView().getLanguageInHtml();
    }

    void onRefresh() {
    }

    void onBeforeRelayout() {
    }

    void onAfterRelayout() {
    }

    void onTouchReleased() {
    }

    void onOrientationChanged() {
    }

    void onPageTurnStarted() {
    }

    void releaseWebView(WebView webView) {
    }

    void releasePageView(ReflowWebView pageView) {
    }

    void onTextQuery(String text) {
    }

    void onPageViewShown(ReflowWebView pageView) {
    }

    boolean canTurnPage() {
        return true;
    }

    boolean canOpenUrl(String url) {
        return true;
    }

    void onPageViewHidden(ReflowWebView pageView) {
    }

    String getDisplayText(String text) {
        return "";
    }

    boolean isPageViewActive(ReflowWebView pageView) {
        return false;
    }

    boolean canFlipPage(boolean x) {
        return true;
    }

    boolean isPageViewReady(ReflowWebView pageView) {
        return false;
    }

    boolean canShowPanel(boolean checkTwoPage) {
        return true;
    }

    void onOverlayChanged(boolean status) {
    }

    void onSettingsChanged(boolean flag) {
    }

    void startPagination(int forwardTurnCase) {
    }

    public void sendWebViewMessage(int refresh) {
    }

    void onPageIndexSet(int initBookInfoName) {
    }

    void onLayoutChanged(int restartCurlViewCurrentPage) {
    }

    void onScrollChanged(int value) {
    }
}
