/*
 * Renders a single footnote inside a popup WebView. loadFootnote has a native reflow routine
 * produce the chapter HTML, FragmentExtractor cuts out the element for the footnote link, and the
 * result is loaded with the book's file URL as its base. Each layout pass recomputes the unscaled
 * view size and, once content height is known, reports it to the hosting FootnotePopup. Page
 * script calls back through a JavaScript interface, which posts a message to the handler.
 * loadFootnote must run before layout reaches the popup call, because pageListener is only set
 * there.
 */
package com.calrovio.epub.reader.main;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.FootnotePopup;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.opf.FragmentExtractor;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import android.webkit.JavascriptInterface;
import com.calrovio.epub.reader.epub.JavascriptInterfaceCallback;

public class WebviewFootnoteMain extends WebView implements View.OnLongClickListener {

  /**
   * Load library.
   */
  static {
    // The native library is loaded once, when the class initializes, so the jni methods below are
    // linked before any instance exists.
    System.loadLibrary("gitdenepub");
  }

  /**
   * Holds the instance itself. Every constructor sets it before calling initSettings, because
   * initSettings works through it.
   */
  WebviewFootnoteMain self = null;
  private WebSettings settings = null;
  Context context = null;

  // Protected Variables
  protected FontManager fontManager = null;

  // Constants
  private final int messageStart = 0x03e8;
  /**
   * Equals 0x03e8 + 1 = 1001, the same value the JavaScript callback sends to the handler.
   */
  private final int messageElementShown = messageStart + 1;

  // Public/Private Variables
  BookInfo contentInfo = null;
  String bookPath = "";
  private String bookDir = "";
  private String footnoteLink = "";
  public int viewWidth = 0;
  public int viewHeight = 0;
  protected String language = "";
  FootnotePopup pageListener = null;
  Context hostContext = null;

  /**
   * Handle messages
   */
  public final Handler handler = new PageLoadHandler(this);

  public void changeDirection(int direction) {
    // nothing to do.
  }

  /**
   * initialize data
   */
  private void initSettings() {
    // Keeps the WebSettings in a field, because setDefaultFontSize later applies font settings to
    // this same object.
    settings = self.getSettings();
    settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

    // Disables the cache so each footnote load is rendered from newly generated content.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setDomStorageEnabled(true);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);

    settings.setJavaScriptEnabled(true);

    settings.setGeolocationEnabled(AppConfig.geolocationEnabled);

    self.setWebViewClient(new FootnoteWebViewClient(this));
    final WebviewFootnoteJavaScriptInterface jsi =
        new WebviewFootnoteJavaScriptInterface(this);
    // Page scripts reach the callback object under the name CALROVIO_Android.
    self.addJavascriptInterface(jsi, "CALROVIO_Android");
    // Since onLongClick returns true, the long press is consumed and the WebView's default
    // long-press handling does not run.
    self.setOnLongClickListener(this);

  }

  private void applyLayerType() {

    // 배경색을 설정하기 위해 SW 레이어를 사용합니다.
    int bgColor = PreferenceStore.getBookBackground(context);

    // Only background value 3 gets a paint. LightingColorFilter with this multiplier and an add of
    // 0 scales each RGB channel of the software layer by the theme color. Every other value uses a
    // software layer without a filter.
    if (bgColor == 3) {
      Paint paint = new Paint();
      ColorFilter filter =
          new LightingColorFilter(DeviceUtils.getThemeColor(context, bgColor), 0);

      paint.setColorFilter(filter);
      self.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    } else {
      self.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  public WebviewFootnoteMain(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // Only this constructor creates a FontManager; with the other two, fontManager stays null.
    fontManager = new FontManager(context);
    self = this;
    initSettings();
  }

  public WebviewFootnoteMain(Context context) {
    super(context);
    this.context = context;
    self = this;
    initSettings();
  }

  public WebviewFootnoteMain() {
    super(null);
    self = this;
    initSettings();
  }

  public void setIFrameList(String iframesList) {
    // Do nothing
  }

  /**
   * Sets the language of the shown content.
   * 
   * @param line the language
   */
  public void changeLanguage(String line) {
    this.language = line;
  }

  /**
   * 각주 내용을 읽어 해당 요소만 WebView 에 로드한다.
   * 
   * @param contentInfo The reference of BookInfo
   * @param bookPath The Book Path
   * @param bookDir The Book Dir
   * @param footnoteLink The link of the footnote to show
   * @param listener The popup that hosts this view
   * @param pContext The host context
   */
  public void loadFootnote(BookInfo contentInfo, String bookPath, String bookDir, String footnoteLink,
      FootnotePopup listener, Context pContext) {
    this.contentInfo = contentInfo;
    this.bookPath = bookPath;
    this.bookDir = bookDir;
    this.footnoteLink = footnoteLink;
    this.pageListener = listener;
    this.hostContext = pContext;
    // Language and font size come from the BookInfo, replacing any earlier changeLanguage value.
    // The font size goes to the settings prepared by initSettings.
    this.language = this.contentInfo.language;
    this.setDefaultFontSize(this.contentInfo.fontSize);

    applyLayerType();

    int loadResult = -1;
    String url = ReaderUtil.buildFileUrl(bookPath, bookDir);
    int pageConfig = PreferenceStore.getPageConfig(context);
    int orientation = DeviceUtils.getOrientationBySize(context);

    String internalText = "";
    // With the DEFAULT resource loader, no internal text is read, and the native call receives an
    // empty string.
    if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
      internalText = FileUtil.readInternalText(url);
    }

    byte[] data = jniLoadDataReflow(url, bookPath, bookDir, -1, this.contentInfo.epubFileName,
        this.contentInfo.drmId, this.contentInfo.drmVersion,
        this.contentInfo.epubFormat, 0, 0, pageConfig, orientation, ReaderFlags.reflowOption, "", false,
        internalText);

    // When the native call returns null, nothing is loaded and the view keeps its previous
    // content.
    if (data != null) {
      String content = new String(data);

      // Only the element addressed by the footnote link is passed on. Because the chapter's file
      // URL serves as the base, relative image and style references inside the fragment still
      // resolve.
      String filteredContent = FragmentExtractor.extractFragment(content, footnoteLink);

      self.loadDataWithBaseURL(url, filteredContent, "text/html", "utf-8", null);
      loadResult = 0;
    }

  }

  // native : reflow user css
  final native String jniLoadCssReflow(int topInset, int bottomInset, int leftInset, int rightInset,
      int defaultMargin, int imageMargin, int listPadding, double density, int pageWidth,
      int pageHeight, int margin, int pageGap, int columnGap, boolean justify, String usrFontFamily,
      String usrFontWeight, String usrColor, String usrBgColor, String usrFontSize,
      String orientation);

  // native : reflow data
  private native byte[] jniLoadDataReflow(String url, String bookPath, String bookDir,
      int pageIndex, String cssPath, String fontPath, String fontName, int zoom,
      int viewWidth, int viewHeight, int pageConfig, int orientation, int reflowOption,
      String refPath, boolean readerBackgroundOptimized, String internalText);

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    super.onLayout(changed, l, t, r, b);

    // Dividing by the zoom scale gives the size in content units. For example, a 600x900 view at
    // scale 1.5 records viewWidth 400 and viewHeight 600.
    float scale = self.getScale();
    int contentWidth = self.getWidth();
    int contentHeight = self.getHeight();

    // scale 값을 적용한 page 크기 계산
    int estimatedWidth = (int) (contentWidth / scale);
    int estimatedHeight = (int) (contentHeight / scale);

    this.viewWidth = estimatedWidth;
    this.viewHeight = estimatedHeight;

    // 콘텐츠 높이가 정해지면 팝업에 알려 크기를 맞춘다.
    if (contentWidth != 0 && contentHeight != 0) {
      // The popup is told only after the view has a real size and the page reports a height.
      // Layout can repeat, so the popup may get several adjust calls as the content settles.
      if (self.getContentHeight() != 0) {
        pageListener.adjustForScroll(self.getContentHeight());
      }
    }
  }

  @Override
  public boolean onLongClick(View v) {
    // Returns true to consume every long press on this view.
    return true;
  }

  public void setDefaultFontSize(int defaultFontSize) {
    ReaderUtil.applyFontSettings(settings, defaultFontSize, context);
  }

  public static class WebviewFootnoteJavaScriptInterface implements JavascriptInterfaceCallback {
    final WebviewFootnoteMain webview;

    public WebviewFootnoteJavaScriptInterface(WebviewFootnoteMain webviewfootnotemain) {
      webview = webviewfootnotemain;
    }

    /**
     * Runs when page script calls it through the CALROVIO_Android bridge. WebView invokes such
     * methods off the UI thread, so the work is handed to the handler as message 1001.
     */
    @JavascriptInterface
    public void ret_show_only_specified_element_completed() {
      // 1001: the footnote element has been shown
      webview.handler.sendEmptyMessage(1001);
    }
  }
}
