/*
 * Applies one reader setting change to the page: for font family, size, line height and paragraph
 * alignment it writes the new value into the shared book info and into the page state of all three
 * web views, then refreshes the active view. Three flags chosen per key decide the follow-up:
 * resetting page counters, reloading book data and position lists for each loaded view, and
 * reloading CSS for each loaded view under a new count. A theme change sets every flag without
 * storing a value. Two page-view-mode values instead close popups, start another activity and
 * return early.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.epub.setting.SettingKey;

class FontSettingRunnable implements Runnable {
    private final ReflowBookScrollPage page;
    private final SettingKey key;
    private final int value;

    FontSettingRunnable(ReflowBookScrollPage page, SettingKey key, int value) {
        this.page = page;
        this.key = key;
        this.value = value;
    }
    
    @Override
    public void run() {
        // displayMode is set first so that it holds the key even on the early returns of the
        // page-view-mode branch.
        page.displayMode = this.key;
        
        boolean fontChanged = false;
        boolean fontPagenationRequired = false;
        boolean fontLoadRequired = false;
        
        if (this.key == SettingKey.FONT_FAMILY) {
            page.bookInfo.fontType = this.value;
            page.leftWebView.pageState2.fontType = this.value;
            page.centerWebView.pageState2.fontType = this.value;
            page.rightWebView.pageState2.fontType = this.value;
            
            fontChanged = true;
            fontPagenationRequired = true;
            fontLoadRequired = true;
        } else if (this.key == SettingKey.FONT_SIZE) {
            page.bookInfo.fontSize = this.value;
            page.leftWebView.pageState2.fontSize = this.value;
            page.centerWebView.pageState2.fontSize = this.value;
            page.rightWebView.pageState2.fontSize = this.value;
            
            // Font size alone calls refreshFontSize(0) and skips the CSS reload; it ends with a
            // delayed update on the active view instead, in the else branch at the end.
            page.refreshFontSize(0);

            fontChanged = true;
            fontPagenationRequired = false;
            fontLoadRequired = true;
        } else if (this.key == SettingKey.LINE_HEIGHT) {
            page.bookInfo.lineHeight = this.value;
            page.leftWebView.pageState2.lineHeight = this.value;
            page.centerWebView.pageState2.lineHeight = this.value;
            page.rightWebView.pageState2.lineHeight = this.value;

            fontChanged = true;
            fontPagenationRequired = true;
            fontLoadRequired = true;
        } else if (this.key == SettingKey.PARAGRAPH_ALIGN) {
            page.bookInfo.textAlign = this.value;
            page.leftWebView.pageState2.textAlign = this.value;
            page.centerWebView.pageState2.textAlign = this.value;
            page.rightWebView.pageState2.textAlign = this.value;
            
            fontChanged = true;
            fontPagenationRequired = true;
            fontLoadRequired = true;
        } else if (this.key == SettingKey.THEME) {
            fontChanged = true;
            fontPagenationRequired = true;
            fontLoadRequired = true;
        } else if (this.key == SettingKey.PAGE_VIEW_MODE) {
            // Other PAGE_VIEW_MODE values, and any key not matched above, fall through with all
            // three flags false, so only the active view is refreshed.
            if (this.value == 2) {
                page.dismissPopups();
                page.startPrimaryActivity(true);
                return;
            } else if (this.value == 3) {
                page.dismissPopups();
                page.startSecondaryActivity(true);
                return;
            }
        }

        ReflowWebView activeWebView = page.getActiveWebView();
        activeWebView.refreshPage();

        if (fontChanged) {
            page.resetPageCounters();
        }

        // A view counts as loaded when its book file path is set; unloaded views are skipped.
        boolean leftLoaded = page.leftWebView.bookFilePath.length() > 0;
        boolean centerLoaded = page.centerWebView.bookFilePath.length() > 0;
        boolean rightLoaded = page.rightWebView.bookFilePath.length() > 0;

        if (fontLoadRequired) {
            page.showDefaultDialog("");
            page.displayMode = this.key;

            // Book data is prepared only when the loader reports zero spine items for this book;
            // otherwise the existing data is reused.
            if (page.bookLoader.countSpineItems(page.bookInfo) == 0) {
                page.bookLoader.prepareBook(page.bookInfo, page.context);
            }

            page.loadBookmarks();

            // bodyFontSizeChanged is cleared before each loaded view reloads its position list;
            // views without a book file path are left untouched.
            if (leftLoaded) {
                page.leftWebView.bodyFontSizeChanged = false;
                page.leftWebView.loadPositionList(page.bookInfo);
            }
            if (centerLoaded) {
                page.centerWebView.bodyFontSizeChanged = false;
                page.centerWebView.loadPositionList(page.bookInfo);
            }
            if (rightLoaded) {
                page.rightWebView.bodyFontSizeChanged = false;
                page.rightWebView.loadPositionList(page.bookInfo);
            }
        }

        if (fontPagenationRequired) {
            page.pendingRefresh = true;
            // Every loaded view reloads CSS with the current countC minus one, and countC is then
            // incremented; e.g. with countC 4, all loaded views load CSS with 3 and countC becomes
            // 5.
            int spine = page.countC - 1;

            if (leftLoaded) {
                page.leftWebView.loadCss(spine);
            }
            if (centerLoaded) {
                page.centerWebView.loadCss(spine);
            }
            if (rightLoaded) {
                page.rightWebView.loadCss(spine);
            }

            page.countC += 1;
        } else if (this.key == SettingKey.FONT_SIZE) {
            page.getActiveWebView().sendDelayedUpdate();
        }
    }
}
