package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.CloseListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.lib.listeners.NavigationControl;
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.HighlightListener;
import com.calrovio.epub.lib.callbacks.ImageWriter;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.NoteCallback;
import com.calrovio.epub.lib.callbacks.ObserverRegistry;
import com.calrovio.epub.lib.callbacks.PageChangeListener;
import com.calrovio.epub.lib.callbacks.PageFilter;
import com.calrovio.epub.lib.api.hook.ReaderController;
import com.calrovio.epub.lib.callbacks.ReaderTheme;
import com.calrovio.epub.lib.callbacks.SeekBarListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.callbacks.ZoomListener;
import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.ReaderConfig;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.CfiParser;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public class ReflowBookTwoPage extends ReflowBookActivity implements
        View.OnClickListener,
        PlaybackListener, PageListener,
        EventHandler,
        MenuControl,
        NavigationControl,
        SeekListener,
        PagerListener,
        ProgressListener,
        CloseListener,
        ReaderSettingsAccess,
        BookLoadListener,
        BookHost,
        ReaderView {

    int loadMode;
    boolean isLoaded;
    boolean hasPendingUpdate = false;
    private BookInfo savedSettings = null;
    private String language = "";
    int statusBarHeight = 0;
    TextView pageInfoView = null;
    TextView titleView = null;
    TextView chapterView = null;
    private LinearLayout menuLayout = null;
    private int currentPage2 = 0;
    private int defaultFontSize = 12;
    private int defaultLineSpacing = 22;
    SpineDao bookAccess = null;
    private int currentPage = 0;
    private boolean isBookmarking = false;
    private AnnotationRecord anchorPosition = null;
    private int backIndex = 0;
    private ArrayList resultList = new ArrayList<>();
    private ArrayList markedItems = null;
    public final DelayedHandler uiHandler = new ReaderHandler(this);
    BroadcastReceiver receiver = new BookBroadcastReceiver(this);
    ArrayList pageItems = new ArrayList<>();
    private int maxAnnotations = Integer.MAX_VALUE;
    SeekBar pageSeekBar2 = null;
    private ArrayList tocItems = new ArrayList<>();
    private ArrayList landmarkItems = new ArrayList<>();
    private ArrayList pageListItems = new ArrayList<>();
    private ArrayList loiItems = new ArrayList<>();
    private ArrayList highlightItems = new ArrayList<>();
    private ArrayList memoItems = new ArrayList<>();
    private ArrayList bookmarkItems2 = new ArrayList<>();
    private ArrayList imageItems = new ArrayList<>();
    private ArrayList tableItems = new ArrayList<>();
    @Override
    public void bindSeekBar(SeekBar bar) {
        this.pageSeekBar2 = bar;
        // For page directions 2 and 3 the bar is turned 180 degrees so dragging runs the opposite
        // way; the seek listener is attached in every case.
        if (bookInfo.pageDirection == 2 || bookInfo.pageDirection == 3) {
            this.pageSeekBar2.setRotation(180);
        }
        this.pageSeekBar2.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
    }
    @Override
    public void setTextAlign(TextAlign align) {
        // Values other than the three handled keep the current alignment. The codes are not in
        // enum order: ORIGINAL is 1, JUSTIFY is 2, LEFT is 3.
        int align2 = bookInfo.paragraphAlign;
        if (align == TextAlign.ORIGINAL) {
            align2 = 1;
        } else if (align == TextAlign.LEFT) {
            align2 = 3;
        } else if (align == TextAlign.JUSTIFY) {
            align2 = 2;
        }
        bookInfo.paragraphAlign = align2;
        applySetting(SettingKey.PARAGRAPH_ALIGN, bookInfo.paragraphAlign);
    }
    @Override
    public void setThemeColor(ThemeColor color) {
        // Values other than the three handled keep the stored theme: WHITE is 1, BLACK is 2, SEPIA
        // is 3. The theme is stored before it is applied.
        int theme = PreferenceStore.getTheme(context);
        if (color == ThemeColor.WHITE) {
            theme = 1;
        } else if (color == ThemeColor.SEPIA) {
            theme = 3;
        } else if (color == ThemeColor.BLACK) {
            theme = 2;
        }
        PreferenceStore.setTheme(context, theme);
        applySetting(SettingKey.THEME, theme);
    }
    @Override
    public void setNavItems(NavItemType type, int position) {
        // Negative positions are dropped here, and positions past the end of the chosen list are
        // dropped below.
        if (position < 0) {
            return;
        }
        if (type == NavItemType.TOC || type == NavItemType.LANDMARK || type == NavItemType.PAGELIST || type == NavItemType.LOI) {
            ArrayList list = null;
            if (type == NavItemType.TOC) {
                list = tocItems;
            } else if (type == NavItemType.LANDMARK) {
                list = landmarkItems;
            } else if (type == NavItemType.PAGELIST) {
                list = pageListItems;
            } else if (type == NavItemType.LOI) {
                list = loiItems;
            }

            if (position < list.size()) {
                Intent resultIntent = ReaderBridge.createNavIntent(context, (TocEntry) list.get(position));
                if (resultIntent != null) {
                    // Every choice is routed through onActivityResult with request code 100, as if
                    // a list screen had returned it; a null intent is skipped.
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }

        } else if (type == NavItemType.HIGHLIGHT) {
            if (position < highlightItems.size()) {
                Intent resultIntent = ReaderBridge.createHighlightIntent(context, (AnnotationRecord) highlightItems.get(position));
                if (resultIntent != null) {
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }
        } else if (type == NavItemType.MEMO) {
            if (position < memoItems.size()) {
                Intent resultIntent = ReaderBridge.createMemoIntent(context, (AnnotationRecord) memoItems.get(position));
                if (resultIntent != null) {
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }
        } else if (type == NavItemType.BOOKMARK) {
            if (position < bookmarkItems2.size()) {
                Intent resultIntent = ReaderBridge.createBookmarkIntent(context, (BookmarkItem) bookmarkItems2.get(position));
                if (resultIntent != null) {
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }
        } else if (type == NavItemType.IMAGE) {
            // Figure and table entries act only when figure lists are enabled; the list tab (6 for
            // images, 7 for tables) is stored before navigating.
            if (AppConfig.showFigureLists) {
                if (position < imageItems.size()) {
                    Intent resultIntent = ReaderBridge.createFigureIntent(context, (ImageTableEntry) imageItems.get(position));
                    if (resultIntent != null) {
                        PreferenceStore.setListTab(context, 6);
                        onActivityResult(100, RESULT_OK, resultIntent);
                    }
                }
            }
        } else if (type == NavItemType.TABLE) {
            if (AppConfig.showFigureLists) {
                if (position < tableItems.size()) {
                    Intent resultIntent = ReaderBridge.createFigureIntent(context, (ImageTableEntry) tableItems.get(position));
                    if (resultIntent != null) {
                        PreferenceStore.setListTab(context, 7);
                        onActivityResult(100, RESULT_OK, resultIntent);
                    }
                }
            }
        }
    }
    @Override
    public void setupViews(RenderSettings inputInfo, ReaderConfig inputPage, DisplaySettings inputConfig, ReaderTheme inputTheme, NoteCallback noteListener, PageViewClasses pageStyle) {
        // The host is marked attached before the rest of its settings are stored.
        AppConfig2.hostAttached = true;
        ReaderSession.setReaderInfo(inputInfo);
        ReaderSession.setPageSettings(inputPage);
        ConfigHolder.setConfig(inputTheme);
        ContentListenerHolder.setListener(noteListener);
        ReaderApi.applyThemeSettings(pageStyle);
        ReaderSession.setReaderConfig(inputConfig);
    }
    @Override
    public void setItemSelectListener(ItemSelectListener accountSync) {
        // The setters below write static fields of SyncRegistry, so each call replaces the value
        // set by any earlier reader.
        SyncRegistry.accountSyncer = accountSync;
    }
    @Override
    public void setHighlightListener(HighlightListener countStore) {

    }
    @Override
    public void setPageChangeListener(PageChangeListener audioId) {

    }
    @Override
    public void setTouchListener(TouchListener highlightSyncer) {
        SyncRegistry.highlightSyncer = highlightSyncer;
    }
    @Override
    public void setSettingsListener(SettingsListener documentSyncer) {
        SyncRegistry.documentSyncer = documentSyncer;
    }
    @Override
    public void setSelectionListener(SelectionListener tocSyncerAlt) {
        SyncRegistry.tocSyncerAlt = tocSyncerAlt;
    }
    @Override
    public void setVisibilityListener(VisibilityListener noteSyncer) {
        SyncRegistry.noteSyncer = noteSyncer;
    }
    @Override
    public void setPageFilter(PageFilter defaultTextSize) {
        MessageHolder.setListener(defaultTextSize);
    }
    @Override
    public void setZoomListener(ZoomListener connectionSyncer) {
        SyncRegistry.connectionSyncer = connectionSyncer;
    }
    @Override
    public void setImageWriter(ImageWriter readingSyncer) {
        SyncRegistry.readingSyncer = readingSyncer;
    }
    @Override
    public void setSeekBarListener(SeekBarListener chapterSyncer) {
        SyncRegistry.chapterSyncer = chapterSyncer;
    }
    @Override
    public void setReaderController(ReaderController statusSyncer) {
        SyncRegistry.statusSyncer = statusSyncer;
    }
    @Override
    public void setDrawListener(DrawListener tocSyncer) {
        SyncRegistry.tocSyncer = tocSyncer;
    }
    @Override
    public void setObserverRegistry(ObserverRegistry syncTarget) {
        SyncRegistry.syncTarget = syncTarget;
    }
    @Override
    public void setLayoutListener(LayoutListener settingSyncer) {
        SyncRegistry.settingSyncer = settingSyncer;
    }
    private Object handlerLock = new Object();
    @Override
    void onWebViewAttached(ReflowWebView view) { }
    @Override
    void addTtsCallback(TtsText tts) {
        // Posted 30 ms later with handlerLock as token, the same token as the media-state posts
        // below.
        uiHandler.postDelayedWithToken(new TtsHighlightRunnable(this, tts), handlerLock, 30L);
    }
    @Override
    void setTtsHelper(TtsSettings settings) {
        PlaybackState state = settings.getState();
        // Pitch and rate are read now, so the runnable uses the values at call time.
        float pitch = settings.getPitch();
        float rate = settings.getRate();
        uiHandler.postDelayedWithToken(new MediaStateRunnable(this, state, settings, pitch, rate), handlerLock, 30L);
    }
    @Override
    void onLinkTapped(AnchorNode link, int pageSlot) {
        // The bookmarking flag is cleared on every tap, including taps that end in the CFI refusal
        // or match no branch.
        isBookmarking = false;
        // CFI links are refused with a toast in this two-page view and go no further.
        boolean isCfi = new CfiParser().isCfi(link.href);
        if (isCfi) {
            Alerts.showToast(context, R.string.msg_cfi_does_not_supported_in_double_page_mode);
            return;
        }
        if (link.href.indexOf("http://") >= 0 || link.href.indexOf("https://") >= 0 || link.href.indexOf("mailto:") >= 0 || link.href.indexOf("tel:") >= 0) {
            Alerts.showConfirm(context, R.string.msg_exit_from_reader, R.string.msg_external_link_open_outside_of_reader, R.string.label_open, new OpenLinkDialogClickListener(this, link), R.string.label_cancel);

        } else if (link.href.indexOf("itms-books://") >= 0) {
            Alerts.showConfirm(context, R.string.msg_exit_from_reader, R.string.msg_external_link_open_outside_of_reader, R.string.label_open, new OpenItmsLinkDialogClickListener(this, link), R.string.label_cancel);

        } else if (link.href.indexOf(".pdf") >= 0) {
            String spineOpfDir = webViewFor(pageSlot).getSpineOpfDir();
            String pdfPath = FileUtil.toLocalPath(context, link.href, spineOpfDir);
            // An empty local path means the link did not resolve, and then no dialog is shown.
            if (pdfPath.equals("") == false) {
                Alerts.showConfirm(context, R.string.msg_exit_from_reader, R.string.msg_external_link_open_outside_of_reader, R.string.label_open, new PdfOpenListener(this, pdfPath), R.string.label_cancel);
            }

        } else if (link.href.indexOf("file://") >= 0) {
            ReflowWebView webView = webViewFor(pageSlot);
            String spineOpfDir = webView.getSpineOpfDir();
            String book = ReaderUtil.resolvePath(link.href, spineOpfDir);
            // An empty resolved path means the link did not resolve; the tap is then dropped.
            if (!book.equals("")) {
                String opfPath = ReaderUtil.stripAnchor(book);
                String anchor = ReaderUtil.getAnchor(book);
                int position = bookAccess.getSpineIndex(webView.getSpineSettings(), opfPath);
                // A noteref link is shown as a selection popup on the same page instead of being
                // opened.
                if (link.epubType.equals("noteref")) {
                    showTextSelection(link, opfPath, anchor, pageSlot);
                } else {
                    openLink(position, link.href, opfPath, anchor, pageSlot);
                }
            }
        }
    }
    @Override
    void navigateToSpineItem(SpineItem page, String link) {
        if (link == null) {
            showMissingPage();
        } else {
            // The left page is used unless its pageState is not 1, in which case the right page
            // is.
            ReflowWebView active = getCurrentLeftView();
            if (active.pageState != 1) {
                active = getCurrentRightView();
            }
            // Stays null when the target is another spine item.
            Rect search = null;
            // The visible area is passed only when the target is the spine item already shown; it
            // is the view's size placed at its scroll offset, e.g. scroll (2000, 0) with size
            // 800x1200 gives (2000, 0, 2800, 1200).
            if (page.spineIndex == active.layoutInfo.spineIndex) {
                search = new Rect();
                float left = (float) active.getScrollX();
                float top = (float) active.getScrollY();
                float right = (float) (active.getWidth() + active.getScrollX());
                float bottom = (float) (active.getHeight() + active.getScrollY());
                RectF rectF = new RectF(left, top, right, bottom);
                rectF.round(search);
            }
            speak(page.spineIndex, active.layoutInfo.page, search, link);
        }
    }
    @Override
    void onSpreadChanged(BookInfo info, int spineIndex, int anchorLoc) {
        // Slot numbers below 20 belong to the left page.
        if (spineIndex < 20) {
            handlePageSelected(info, spineIndex, anchorLoc);
        } else {
            showRightSide(info, spineIndex, anchorLoc);
        }

        // Runs on every spread change but acts once: loadMode 6 is switched to 1 the first time
        // both pages report loaded.
        if (allWebViewsLoaded()) {
            if (loadMode == 6) {
                loadMode = 1;
                if (getCurrentLeftView().pager.getPosition() == 0) {
                    // Only on the first pager position, and only for an odd positive page number
                    // such as 3, is the anchor handed to the right page.
                    if (anchorPosition.pageNumber > 0 && anchorPosition.pageNumber % 2 == 1) {
                        getCurrentRightView().setCurrentPageInfo(anchorPosition);
                    }
                }
            }
        }

        // The branches below this test have empty bodies and change no state.
        if (spineIndex != defaultFontSize && spineIndex != defaultLineSpacing) {
        } else if (anchorLoc == 1) {
        } else if (anchorLoc == 2) {
        } else {
            if (AppConfig2.hostAttached && ReaderState.isNightMode) {
            }
        }
    }
    @Override
    public void saveMemo(String text) {
        // Empty text and the lack of a selected page are both ignored before any result is sent.
        if (text.length() == 0) {
            return;
        }
        if (ReaderState2.webView == null) {
            return;
        }
        int index = getViewCode(ReaderState2.webView);
        Intent resulIntent = new Intent();
        resulIntent.putExtra("intent_memo_popup_result", 3);
        resulIntent.putExtra("intent_pen_pk", ReaderState2.opfDir);
        resulIntent.putExtra("intent_new_memo_text", text);
        resulIntent.putExtra("intent_my_webview_index", index);
        // The memo is delivered through the same path as the memo popup's result, with request
        // code 1010 and popup result 3.
        onActivityResult(1010, RESULT_OK, resulIntent);
        // Only the page that held the selection is sent message 1.
        if (ReaderState2.webView == getCurrentLeftView()) {
            getCurrentLeftView().sendPageMessage(1);
        } else if (ReaderState2.webView == getCurrentRightView()) {
            getCurrentRightView().sendPageMessage(1);
        }
    }
    @Override
    public void requestSearch(String keyword, int maxCount) {
        // A keyword that is empty after trimming leaves earlier marks in place.
        if (keyword.trim().length() == 0) {
            return;
        }
        clearMarks();
        // A maxCount below 1 means no limit: 0 gives Integer.MAX_VALUE, while 50 gives 50.
        if (maxCount < 1) {
            maxAnnotations = Integer.MAX_VALUE;
        } else {
            maxAnnotations = maxCount;
        }
        // The search itself runs from message 4 on the UI handler, after the marks are cleared.
        Message msg = uiHandler.obtainMessage(4);
        msg.obj = keyword;
        uiHandler.sendMessage(msg);
    }
    @Override
    void openMedia(String type, String targetLink, int pageLeft) {
        if (type.equals("img") || type.equals("image")) {
            // Image bytes go to the host only when a host is attached, night mode is on and an
            // image writer is set; in every other case the popup opens directly.
            if (AppConfig2.hostAttached && ReaderState.isNightMode && SyncRegistry.readingSyncer != null) {
                byte[] data = null;
                boolean isDataImg = targetLink.startsWith("data:image/");
                if (isDataImg == true) {
                    // The payload of a data URI starts after the first comma.
                    String base64 = targetLink.substring(targetLink.indexOf(',') + 1);
                    data = Base64.decode(base64, Base64.DEFAULT);
                } else {
                    if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
                        if (AppConfig2.hostAttached && ReaderState.isNightMode) {
                            // The host's book syncer is asked first, keyed by book key and file
                            // name; the file itself is read when it is absent or returns null.
                            if (SyncRegistry.bookSyncer != null) {
                                File fDir = new File(targetLink);
                                String bookKey = bookInfo.bookKey;
                                String name = fDir.getName();
                                data = SyncRegistry.bookSyncer.readImage(bookKey, name);
                            }
                        }
                        if (data == null) {
                            data = FileUtil.readBytes(targetLink);
                        }
                    } else {
                        String parentParentPath = bookInfo.contentDir;
                        String currentDir = FileUtil.toLocalPath(context, targetLink, bookInfo.contentDir);
                        // The entry path is made relative to contentDir, with "%20" turned back
                        // into spaces, e.g. "/b/OEBPS/my%20pic.png" under "/b" gives "OEBPS/my
                        // pic.png".
                        String entryPath = currentDir.replace(parentParentPath + "/", "");
                        entryPath = entryPath.replace("%20", " ");
                        data = FileUtil.readEntry(bookInfo.contentDir, entryPath, bookInfo.decodeKey, bookInfo.decodeType, bookInfo.decodeFlag, context);
                    }
                }
                if (data != null) {
                    String imgPath = "";
                    if (isDataImg == false) {
                        imgPath = FileUtil.getEntryPath(targetLink);
                        imgPath = imgPath.replace("//", "/");
                    }
                    boolean isSaved = SyncRegistry.readingSyncer.writeImage(imgPath, data);
                    // When the host does not save the image, the popup is shown instead.
                    if (isSaved == false) {
                        openImagePopup(targetLink, pageLeft);
                    }
                }
            } else {
                openImagePopup(targetLink, pageLeft);
            }
        } else if (type.equals("audio")) {
            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileUtil.toUri(targetLink);
            mediaIntent.setDataAndType(uri, "audio/*");
            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mediaIntent);

        } else if (type.equals("video")) {
            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileUtil.toUri(targetLink);
            mediaIntent.setDataAndType(uri, "video/*");
            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mediaIntent);
        }
        // Runs for every type, including types that match none of the branches.
        restoreReadingMode();
    }
    @Override
    void openTablePopup(String originPath, String head, String table) {
        ReflowWebView webView = getCurrentLeftView();
        // The popup font language follows the left page's HTML language, falling back to EN when
        // unknown, and is written only when it differs.
        BookInfo settings = ReaderUtil.copySettings(webView.getSpineSettings());
        String lang = getCurrentLeftView().getLanguageInHtml();
        FontLangType langType = FontLangType.fromCode(lang);
        if (langType == FontLangType.UNKNOWN) {
            langType = FontLangType.EN;
        }
        FontLangType checkType = FontLangType.fromCode(settings.fontLang);
        if (langType != checkType) {
            settings.fontLang = langType.code;
        }
        Intent intent = new Intent(context, EPubViewerPopup.class);
        intent.putExtra("intent_now_settings", settings);
        intent.putExtra("intent_opf_dir", getCurrentLeftView().getSpineOpfDir());
        intent.putExtra("intent_origin_path", originPath);
        intent.putExtra("intent_head", head);
        intent.putExtra("intent_table", table);
        startActivity(intent);
        // The popup opens with no transition animation.
        overridePendingTransition(0, 0);
    }
    @Override
    public void onBookLoaded(ArrayList bookmarklist, ArrayList highlightlist, ArrayList memolist, String annotationList) {
        // Each list is saved only when it is non-null, so a null list leaves the stored entries as
        // they are.
        if (bookmarklist != null) {
            ReaderBridge.saveBookmarks(context, bookInfo, bookmarklist);
        }
        if (highlightlist != null) {
            ReaderBridge.saveHighlights(context, bookInfo, highlightlist);
        }
        if (memolist != null) {
            ReaderBridge.saveMemos(context, bookInfo, memolist);
        }
        if (annotationList != null && annotationList.length() > 0) {
            ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, annotationList);

            // A spineIndex of -1 means the record carries no position, so nothing here moves,
            // reloads or redraws.
            if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
                // The last-read fields are copied before the shared record is cleared, since
                // clear() empties the fields read here.
                bookInfo.jumpMode = -99;
                bookInfo.lastSpineIndex = ReaderGlobals.sharedReaderData.spineIndex;
                bookInfo.lastPage = ReaderGlobals.sharedReaderData.page;
                bookInfo.lastPageCount = ReaderGlobals.sharedReaderData.pageCount;
                bookInfo.lastOffset = ReaderGlobals.sharedReaderData.offset;
                bookInfo.lastAnchor = ReaderGlobals.sharedReaderData.anchor;
                bookInfo.lastCfi = ReaderGlobals.sharedReaderData.cfi;

                ReaderGlobals.sharedReaderData.clear();

                currentPage2 = 0;
                defaultFontSize = 12;
                defaultLineSpacing = 22;

                // 12 and 22 are slot numbers; by the below-20 rule 12 is the left page and 22 the
                // right page.
                setLeftWebViewVisibility(defaultFontSize);
                setRightWebViewVisibility(defaultLineSpacing);
                // Message 1 with arg1 0 is sent only after both slots are reset, so the handler
                // sees the slots 12 and 22.
                Message msg = uiHandler.obtainMessage(1);
                msg.arg1 = 0;
                uiHandler.sendMessage(msg);
            }
        } else {
            // Annotations are reloaded before they are redrawn, on both pages; message 10004
            // follows 700 ms later.
            getCurrentLeftView().reloadAnnotations();
            getCurrentRightView().reloadAnnotations();
            getCurrentLeftView().redrawAnnotations();
            getCurrentRightView().redrawAnnotations();
            uiHandler.sendEmptyMessageDelayed(10004, 700);
        }
    }
    @Override
    public void onFlagChanged(boolean flag) { }
    @Override
    void onSpineLoaded(boolean reload, int index, String href) {
        // The loaded slot is finished first, before drag mode and reading mode are touched.
        webViewFor(index).finishLoad();
        if (hasPendingUpdate || reload) {
            getCurrentLeftView().dragMode = false;
            getCurrentRightView().dragMode = false;
        }
        // Reading mode is restored only when no update is pending; drag mode is cleared on both
        // pages when one is pending or this is a reload.
        if (!hasPendingUpdate) {
            restoreReadingMode();
        }

        // A non-empty href is resolved against the loaded page's OPF directory and opened in that
        // same slot.
        if (href.length() > 0) {
            ReflowWebView webView = webViewFor(index);
            String parsedHref = ReaderUtil.resolvePath(href, webView.getSpineOpfDir());
            if (parsedHref.equals("") == false) {
                String opfPath = ReaderUtil.stripAnchor(parsedHref);
                String anchor = ReaderUtil.getAnchor(parsedHref);
                int pageLeft = bookAccess.getSpineIndex(webView.getSpineSettings(), opfPath);
                openLink(pageLeft, href, opfPath, anchor, index);
            }
        }
    }
    @Override
    boolean handleAction(int kind, int slot, int target, String text) {
        if (kind == 1) {
            // A tap on one page first dismisses what is open on the other page.
            if (slot < 20) {
                if (getCurrentRightView().isBusy() || (getCurrentRightView().highlightHandler2 != null && getCurrentRightView().highlightHandler2.isShowing())) {
                    getCurrentRightView().sendPageMessage(1);
                    getCurrentRightView().dragMode = false;
                    return true;
                }
            } else {
                if (getCurrentLeftView().isBusy() || (getCurrentLeftView().highlightHandler2 != null && getCurrentLeftView().highlightHandler2.isShowing())) {
                    getCurrentLeftView().sendPageMessage(1);
                    getCurrentLeftView().dragMode = false;
                    return true;
                }
            }

            // Second pass: an active selection or a busy view on the other page cancels its page
            // turn; a true result means the tap is used up.
            if (slot < 20) {
                if (getCurrentRightView().isBusy() || (getCurrentRightView().selectionListener != null && getCurrentRightView().selectionListener.isActive())) {
                    getCurrentRightView().cancelPageTurn();
                    getCurrentRightView().dragMode = false;
                    return true;
                }
            } else {
                if (getCurrentLeftView().isBusy() || (getCurrentLeftView().selectionListener != null && getCurrentLeftView().selectionListener.isActive())) {
                    getCurrentLeftView().cancelPageTurn();
                    getCurrentLeftView().dragMode = false;
                    return true;
                }
            }

        } else if (kind == 2) {
            shareQuote(text, slot);
        } else if (kind == 3) {
            performHighlightAction(slot);
        } else if (kind == 4) {
            showCustomView(slot);
        }
        return false;
    }
}
