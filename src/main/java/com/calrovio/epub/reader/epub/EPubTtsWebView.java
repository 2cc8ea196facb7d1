/*
 * Loads one spine item's chapter into the wrapped WebView by having native code produce the page
 * HTML, for use while text-to-speech is active. setContent stores the book settings, spine item
 * and page index, then calls loadReflowData. That method builds the chapter's file URL, gathers an
 * optional match CSS, calls the native loader and loads the returned markup. It then schedules a
 * flush task, schedules a clear task, or records the MathML reflow flag. The settingsSet and
 * dataReady flags decide whether a load proceeds, and resetAndLoad clears both so the next
 * setContent loads again.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;

import java.io.File;

public final class EPubTtsWebView extends ReflowWebViewBase {
    private String baseUrl = "";

    private String sourcePath = "";

    int pageIndex = 0;

    BookInfo settings2 = new BookInfo();

    SpineItem pageData = new SpineItem();

    boolean ttsActive = false;

    /**
     * Together with dataReady, this decides whether setContent may start a load; resetAndLoad
     * clears both.
     */
    boolean settingsSet = false;

    boolean dataReady = false;

    boolean hasSvg = false;

    /**
     * Receives message 150 from notifyLoaded and runs the delayed flush and clear tasks posted by
     * loadReflowData.
     */
    public final Handler handler = new TtsMessageHandler(this);

    final native String jniLoadCssReflow(int width, int height,
                                         int marginTop, int marginRight, int marginBottom, int marginLeft, int pageGap1, double pageGap2, int fontSize, int hyphenate,
                                         int colorTheme, int fontScaleType, int jniflag, boolean isVertical, String fontFamily,
                                         String name, String bodySize, String imgSize, String matchCss,
                                         String lineHeight);

    private native byte[] jniLoadDataReflow(String baseUrl,
                                            String baseDir, String htmlFileName, int colorTheme, String fontFamily,
                                            String fontColor, String bgColor, int textFlow, int width, int height,
                                            int pageConfig, int fontScaleType, int jniFlag,
                                            String linePage, boolean isUseBase, String matchCss);

    final native int jniSVGText(Object strObj);

    final native int jniFirstRunFunctions(Object context);

    static {
        // Runs once when the class is initialised, so the native methods below are bound before
        // any instance calls them.
        System.loadLibrary("gitdenepub");
    }

    public EPubTtsWebView(Context context) {
        super(context);
        initWebView();
    }

    public EPubTtsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    /**
     * Returns false without changing anything when either argument is null or when settingsSet and
     * dataReady are both already true. Example: settingsSet false and dataReady true passes the
     * check, and settingsSet then becomes true, so loadReflowData updates only the paths and
     * returns early.
     */
    boolean setContent(BookInfo bookInfoData,
                       SpineItem spineItemData, int currentPage) {
        boolean retVal = false;

        if (bookInfoData != null && spineItemData != null
                && (!settingsSet || !dataReady)) {

            settingsSet = true;
            this.settings2 = bookInfoData;
            this.pageData = spineItemData;
            this.pageIndex = currentPage;
            setDefaultFontSize(bookInfoData.fontSize);
            loadReflowData(settings2.opfDir, spineItemData.href, spineItemData.spineIndex);
            retVal = true;

        }

        return retVal;
    }

    private void loadReflowData(String baseDir, String htmlFileName, int position) {
        language = this.settings2.language;
        direction = this.settings2.epubFormat;
        this.sourcePath = baseDir + "/" + htmlFileName;
        this.baseUrl = ReaderUtil.buildFileUrl(baseDir, htmlFileName);
        // Both URL fields are updated before this check, so even a skipped load leaves sourcePath
        // and baseUrl pointing at the new chapter.
        if (settingsSet && dataReady) {
            return;
        }
        Point size = DeviceUtils.getScreenSize(context);
        int fullScreenMode = PreferenceStore.getPageConfig(context);
        int fixedPage = DeviceUtils.getOrientationBySize(context);
        // Japanese handling is on only when the feature flag is set and the book language is
        // exactly "ja"; with the flag off, the language is not read at all.
        boolean isJapanese = AppConfig.japaneseEnabled;
        if (isJapanese) {
            isJapanese = settings2.language.equals("ja");
        }
        String matchCss = "";
        // With the default resource loader, matchCss stays empty. Otherwise the syncer copy is
        // tried first, but only in night mode with sync enabled, and the internal text at baseUrl
        // is the fallback.
        if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
            if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.bookSyncer != null) {
                // Only the last path segment is used as the lookup key, so "text/ch1.xhtml" is
                // read as "ch1.xhtml" for this book id.
                File f = new File(htmlFileName);
                byte[] bytes = SyncRegistry.bookSyncer.readResourceInDir(this.settings2.bookId, f.getName());
                if (bytes != null) {
                    matchCss = new String(bytes);
                }
            }
            if (matchCss == null || matchCss.length() == 0) {
                matchCss = FileUtil.readInternalText(this.baseUrl);
            }
        }
        byte[] retBuff = this.jniLoadDataReflow(this.baseUrl, baseDir,
                htmlFileName, position, this.settings2.epubFileName,
                this.settings2.drmId, this.settings2.drmVersion, this.settings2.epubFormat,
                size.x, size.y, fullScreenMode, fixedPage,
                this.pageIndex, this.settings2.searchText,
                isJapanese, matchCss);
        // -1: nothing loaded, 1: the page contains MathML, 0: it does not
        int loadPricingStatus = -1;
        if (retBuff != null) {
            String textHtml = new String(retBuff);
            // Using the chapter's own URL as the base lets relative images and stylesheets in the
            // generated markup resolve next to the chapter file.
            webView.loadDataWithBaseURL(
                    this.baseUrl, textHtml,
                    MimeTypes.contentTypeFor(this.baseUrl, true), "utf-8", null);
            // Lowercasing makes the tag checks below case-insensitive, so "<MATH" and "<SVG" also
            // match.
            String jniflagText = textHtml.toLowerCase();

            loadPricingStatus = jniflagText.indexOf("<math") > 0 ? 1 : 0;
            hasSvg = jniflagText.indexOf("<svg") > 0;
        }
        // Each of the three outcomes runs after a 30 ms delay on the handler, except the last
        // branch, which acts immediately.
        if (loadPricingStatus == -1) {
            this.handler.postDelayed(new TtsWebViewFlushTask(this), 30);
        } else if (settingsSet && dataReady) {
            this.handler.postDelayed(new TtsWebViewClearTask(this), 30);
        } else {
            reflowFlag = loadPricingStatus == 1;
            // The MathML reflow flag can only be true when MathML support is enabled in the app
            // config.
            reflowFlag = AppConfig.mathMlEnabled ? reflowFlag : false;
            pageState = 1;
        }
    }

    /**
     * Blanks the view first, then hands the stored spine item to the delegate only when settings
     * were stored but data never became ready. Clearing both flags at the end is what lets a later
     * setContent load again; callback may be null, as reset passes.
     */
    final void resetAndLoad(String callback) {
        loadContent("");
        if (settingsSet && !dataReady) {
            webViewDelegate.applyText(pageData, callback);
        }
        settingsSet = false;
        dataReady = false;
    }

    /**
     * Runs from both constructors, so every instance has its clients and script bridge attached
     * before any content is loaded.
     */
    private void initWebView() {
        ttsActive = false;

        webView.setWebChromeClient(new TtsChromeClient(this));
        webView.setWebViewClient(new TtsWebViewClient(this));
        // Page scripts reach the callback under the name "CALROVIO_Android".
        webView.addJavascriptInterface(new TtsJavascriptCallback(this), "CALROVIO_Android");
    }

    final void reset() {
        this.resetAndLoad(null);
    }

    /**
     * Queues message 150 instead of acting directly, so the work runs on the handler's thread.
     */
    final void notifyLoaded() {
        handler.sendEmptyMessage(150);
    }

}
