/*
 * Drives the reader's text option panel: it keeps a working copy of the activity's book settings
 * and the font list for the book's language, applies each panel choice through
 * activity.applySetting, and tracks at most one font download. showPanel must run first, since it
 * creates the panel and fills the copy and list that nearly every other method reads. Panel
 * requests arrive through PageController and download progress through FontDownloadListener, whose
 * callbacks clear the download slot and refresh the panel. The changed flag, cleared when the
 * panel opens, is reported to the activity when the panel closes.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.control.PageController;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.data.TtsState;
import com.calrovio.epub.reader.epub.view.HighlightHost;
import com.calrovio.epub.reader.font.FontDownloadListener;
import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.ReflowViewerOptionPanel;

import java.util.ArrayList;
import java.util.Iterator;

final class ReaderFontController implements PageController, FontDownloadListener {
    /**
     * Panel type, created reflectively in showPanel through its Context constructor.
     */
    private static Class panelClass = ReflowViewerOptionPanel.class;
    private BaseReaderActivity activity = null;
    /**
     * Index in fontEntries of the font being downloaded, or -1 when there is none; downloadFont
     * refuses a second download while it is set.
     */
    private int downloadingIndex = -1;
    private ArrayList fontEntries = null;
    private FontManager fontManager = null;
    private boolean changed = false;
    private String currentFontName = "";
    private FontLangType language = FontLangType.UNKNOWN;
    private HighlightHost optionPanel = null;
    private BookInfo settings = null;

    ReaderFontController(BaseReaderActivity activity) {
        this.activity = activity;
        this.fontManager = new FontManager(activity);
    }

    private void syncFontState() {
        FontLangType resolvedLang = FontLangType.fromCode(this.activity.getLanguage());
        // An unrecognised language code falls back to English fonts.
        FontLangType langToUse = resolvedLang == FontLangType.UNKNOWN ? FontLangType.EN : resolvedLang;
        // A language change while a download is recorded stops the loader first.
        if (this.language != FontLangType.UNKNOWN && this.language != langToUse && this.downloadingIndex != -1) {
            this.fontManager.stopLoading();
        }
        this.language = langToUse;
        // The panel edits this clone; the activity sees changes only through applySetting.
        this.settings = ReaderUtil.cloneBookInfo(this.activity.bookInfo);
        reloadFontList();
    }

    private void reloadFontList() {
        this.fontEntries = this.fontManager.getFontList(this.language);
        boolean found = false;
        Iterator it = this.fontEntries.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            FontFamily entry = (FontFamily) it.next();
            // fontType holds the chosen entry's langId; the first match supplies the display name.
            if (entry.langId == this.settings.fontType) {
                this.currentFontName = entry.originalName;
                found = true;
                break;
            }
        }
        // If the saved font is not in the list, the first entry becomes the selection in the copy
        // only, with no applySetting call; an empty list makes get(0) throw.
        if (!found) {
            FontFamily first = (FontFamily) this.fontEntries.get(0);
            this.settings.fontType = first.langId;
            this.currentFontName = first.originalName;
        }
    }

    @Override
    public TtsState getFontItem(int index) {
        TtsState item = null;
        // Out-of-range indices give null instead of throwing.
        if (index < 0 || index >= this.fontEntries.size()) {
            return null;
        }
        FontFamily entry = (FontFamily) this.fontEntries.get(index);
        item = new TtsState();
        item.speechText = entry.originalName;
        item.speaking = this.settings.fontType == entry.langId;
        // paused marks imported fonts, and speaking marks the selected one.
        boolean z = entry.source == LoadType.IMPORT;
        item.paused = z;
        // Fonts not sourced by download are UNABLE; downloaded and present ones are DONE; the one
        // in flight is IN_PROGRESS; any other is ABLE to download.
        if (entry.source != LoadType.DOWNLOAD) {
            item.status = FileState.UNABLE;
            return item;
        } else if (!entry.needsDownload()) {
            item.status = FileState.DONE;
            return item;
        } else if (this.downloadingIndex == index) {
            item.status = FileState.IN_PROGRESS;
            return item;
        } else {
            item.status = FileState.ABLE;
            return item;
        }
    }

    void showPanel(View anchorView, int languageCode) {
        // The panel is built once and reused; if reflection fails, the method returns without
        // showing anything.
        if (this.optionPanel == null) {
            try {
                this.optionPanel = (HighlightHost) panelClass.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{this.activity});
                this.optionPanel.setListener(this);
            } catch (Exception e) {
                return;
            }
        }
        this.optionPanel.show(anchorView, languageCode);
        // Showing resets changed and reloads the language, copy and list before line height,
        // alignment, page mode and theme are pushed into the panel.
        this.changed = false;
        syncFontState();
        this.optionPanel.refresh();
        this.optionPanel.setLineHeight(this.settings.lineHeight);
        this.optionPanel.setParagraphAlign(this.settings.textAlign);
        this.optionPanel.setPageViewMode(PreferenceStore.getPageConfig(this.activity));
        this.optionPanel.setTheme(PreferenceStore.getBookBackground(this.activity));
    }

    @Override
    public void onStarted(FontFamily entry) {
        this.optionPanel.refresh();
    }

    @Override
    public void changeFontSize(boolean bigger) {
        int MAX_FONT_SIZE;
        int nextSize;
        if (bigger) {
            // fontSize is an index into a size table, and screens of 7 inches or more use the
            // tablet table. With 8 sizes, index 7 cannot grow and index 0 cannot shrink; such
            // requests are ignored.
            if (DeviceUtils.getScreenDiagonalInches((Context) this.activity) >= 7.0d) {
                MAX_FONT_SIZE = AppConfig2.tabletFontSizes.length;
            } else {
                MAX_FONT_SIZE = AppConfig2.fontSizes.length;
            }
            nextSize = this.settings.fontSize + 1;
            if (nextSize >= MAX_FONT_SIZE) {
                return;
            }
        } else {
            nextSize = this.settings.fontSize - 1;
            if (nextSize < 0) {
                return;
            }
        }
        this.changed = true;
        this.activity.applySetting(SettingKey.FONT_SIZE, nextSize);
        this.settings.fontSize = nextSize;
    }

    boolean isPanelShowing() {
        return this.optionPanel != null && this.optionPanel.isShowing();
    }

    @Override
    public void selectFont(int index) {
        if (index >= 0 && index < this.fontEntries.size()) {
            FontFamily entry = (FontFamily) this.fontEntries.get(index);
            // Reselecting the current font, or picking one that still needs download, does
            // nothing.
            if (entry.langId != this.settings.fontType && !entry.needsDownload()) {
                this.changed = true;
                this.activity.applySetting(SettingKey.FONT_FAMILY, entry.langId);
                this.settings.fontType = entry.langId;
                this.currentFontName = entry.originalName;
                this.optionPanel.refresh();
            }
        }
    }

    @Override
    public void onError(FontFamily entry) {
        this.downloadingIndex = -1;
        this.optionPanel.refresh();
    }

    boolean dismissPanel() {
        // Returns true only when it actually closed a visible panel.
        if (this.optionPanel == null || !this.optionPanel.isShowing()) {
            return false;
        }
        this.optionPanel.dismiss();
        return true;
    }

    void stopFontLoadAndHide() {
        if (this.fontManager.isLoading()) {
            this.fontManager.stopLoading();
        }
        if (this.optionPanel != null && this.optionPanel.isShowing()) {
            this.optionPanel.dismiss();
        }
    }

    @Override
    public void downloadFont(int index) {
        // Starts only when no download is recorded and the index is valid; the index is recorded
        // only if startLoading accepts the entry.
        if (this.downloadingIndex == -1 && this.fontManager != null && index >= 0 && index < this.fontEntries.size() && this.fontManager.startLoading((FontFamily) this.fontEntries.get(index), this)) {
            this.downloadingIndex = index;
        }
    }

    @Override
    public void onCanceled(FontFamily entry) {
        this.downloadingIndex = -1;
        this.optionPanel.refresh();
    }

    @Override
    public void requestRefresh() {
        this.activity.onRefresh();
    }

    @Override
    public void deleteFont(int index) {
        if (index >= 0 && index < this.fontEntries.size()) {
            FontFamily entry = (FontFamily) this.fontEntries.get(index);
            // If the deleted font was selected, index 0 of the old list is selected before the
            // list is rebuilt; selectFont skips it when that entry needs download or is already
            // current.
            if (this.fontManager.deleteImported(entry.langId)) {
                if (entry.langId == this.settings.fontType) {
                    selectFont(0);
                }
                reloadFontList();
                this.optionPanel.refresh();
            }
        }
    }

    @Override
    public void onFinished(FontFamily entry) {
        // Rebuilding the list after a download lets getFontItem report the new font as DONE.
        this.downloadingIndex = -1;
        reloadFontList();
        this.optionPanel.refresh();
    }

    @Override
    public String getCurrentFontName() {
        return this.currentFontName;
    }

    @Override
    public void setLineHeight(int lineHeight) {
        // Same-value calls are ignored, so changed stays false when nothing differs.
        if (this.settings.lineHeight != lineHeight) {
            this.changed = true;
            this.activity.applySetting(SettingKey.LINE_HEIGHT, lineHeight);
            this.settings.lineHeight = lineHeight;
            this.optionPanel.setLineHeight(this.settings.lineHeight);
        }
    }

    @Override
    public int getFontCount() {
        return this.fontEntries == null ? 0 : this.fontEntries.size();
    }

    @Override
    public void setParagraphAlign(int align) {
        if (this.settings.textAlign != align) {
            this.changed = true;
            this.activity.applySetting(SettingKey.PARAGRAPH_ALIGN, align);
            this.settings.textAlign = align;
            this.optionPanel.setParagraphAlign(this.settings.textAlign);
        }
    }

    @Override
    public void onPanelClosed() {
        // Tells the activity whether any setting was applied since showPanel.
        this.activity.onSettingsChanged(this.changed);
    }

    @Override
    public void setPageViewMode(int mode) {
        boolean updated = true;
        boolean changeSettings = false;
        int previousPageMode = PreferenceStore.getPageConfig(this.activity);
        // Mode 2 is always saved but applied only in orientation 2 or when leaving mode 4; mode 3
        // needs orientation 2, otherwise a toast and nothing is saved; any other mode is refused
        // with a toast when epubFormat is 3. For example, going from mode 3 to 2 in orientation 1
        // changes the preference, but applySetting is not called.
        if (previousPageMode != mode) {
            if (mode == 2) {
                if (this.settings.screenOrientation == 2 || previousPageMode == 4) {
                    changeSettings = true;
                }
            } else if (mode == 3) {
                if (this.settings.screenOrientation == 2) {
                    changeSettings = true;
                } else {
                    Alerts.showToast(this.activity, R.string.msg_double_page_mode_not_applied_in_portrait_device_mode);
                    updated = false;
                }
            } else if (this.settings.epubFormat != 3) {
                changeSettings = true;
            } else {
                Alerts.showToast(this.activity, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
                updated = false;
            }
            if (updated) {
                PreferenceStore.setPageConfig(this.activity, mode);
                this.optionPanel.setPageViewMode(mode);
            }
            if (changeSettings) {
                this.changed = true;
                this.activity.applySetting(SettingKey.PAGE_VIEW_MODE, mode);
            }
        }
    }

    @Override
    public void setTheme(int theme) {
        // The theme is stored before it is applied, and the panel is updated from the stored
        // value.
        if (PreferenceStore.getBookBackground(this.activity) != theme) {
            this.changed = true;
            PreferenceStore.setBookBackground(this.activity, theme);
            this.activity.applySetting(SettingKey.THEME, theme);
            this.optionPanel.setTheme(PreferenceStore.getBookBackground(this.activity));
        }
    }
}
