/*
 * Shows one of three things in a popup activity: a single table, a list of tables the reader can
 * step through, or a chapter file rendered by native code. onCreate reads the intent extras to
 * choose the mode, builds the views and registers a finish receiver. In either table mode it hides
 * the web view and starts a PopupSizeWaiter; in the chapter mode it loads the file directly. Table
 * markup comes from the web view's native table builder and is sized to the current page. Results
 * go back to the caller as a URL with the web view index, or as the chosen table index. Messages
 * to both handlers drive initialisation and display.
 */
package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;
import android.os.Message;
import android.webkit.JavascriptInterface;

public class EPubViewerPopup extends Activity implements View.OnClickListener {
    /**
     * MSG_INIT and MSG_NEXT go to the web view's handler and MSG_SHOW to this activity's handler;
     * the script bridge sends MSG_RESIZE's value as a literal.
     */
    private static final int MSG_INIT = 1000;
    private static final int MSG_NEXT = 1001;
    private static final int MSG_SHOW = 1002;
    private static final int MSG_RESIZE = 1003;

    protected Context activityContext;
    BookInfo settings;
    String opfDir = "";
    private String srcFile = "";
    /**
     * Passed back unchanged with a result URL so the caller can tell which of its views opened the
     * popup.
     */
    private int webViewIndex = 10;
    private String url = "";
    private boolean hasMath;
    private String originPath = "";
    private String head = "";
    private String table = "";
    /**
     * readIntentExtras picks one of these three values, and onCreate, initViews and the table
     * methods branch on it.
     */
    private final int modeNone = 0;
    private final int modeOrigin = 1;
    private final int modeTable = 2;
    private int mode = modeNone;
    /**
     * These three lists run in parallel: one index picks the origin path, head and table markup of
     * the same table.
     */
    private ArrayList originPathList;
    private ArrayList headList;
    private ArrayList tableList;
    /**
     * Stays -1 when the intent carries no table list, and that value selects modeNone.
     */
    private int tablePosition = -1;
    private Toast toast;
    private PopupChromeClient chromeClient;
    private LinearLayout contentLayout = null;
    private LinearLayout bottomBar = null;
    protected FontManager fontManager = null;
    private ImageView closeButton = null;
    private ImageView exitButton = null;
    private ImageView prevButton = null;
    private ImageView nextButton = null;
    /**
     * Makes only the first sendNextMessage call send -1.
     */
    private boolean firstRun = true;
    PopupWebView webView = null;

    public final Handler handler = new PopupMessageHandler(this);

    /**
     * Depends on the web view's current pageWidth and pageHeight, so the table is only as well
     * sized as those fields at the time of the call.
     */
    private String getTableHtml(String head, String table) {
        return webView.jniGetTableHtml(head, table, webView.pageWidth,
                webView.pageHeight);
    }

    /**
     * Does nothing in modeNone; in modeTable, tablePosition must be a valid index into all three
     * lists.
     */
    final void showCurrentTable() {
        String tableHtml;
        String hint;
        String originFileHint;

        if (mode == modeOrigin) {
            tableHtml = getTableHtml(head, table);
            loadTableHtml(originPath, tableHtml);
        } else if (mode == modeTable) {
            hint = (String) headList.get(tablePosition);
            originFileHint = (String) tableList.get(tablePosition);
            tableHtml = getTableHtml(hint, originFileHint);
            loadTableHtml((String) originPathList.get(tablePosition), tableHtml);
        }
    }

    /**
     * An empty URL finishes without setting a result, so the caller receives the default cancelled
     * result instead of a URL.
     */
    final void finishWithUrl(String url) {
        if (url.equals("")) {
            finish();
            return;
        }
        Intent resIntent = new Intent();
        resIntent.putExtra("intent_popup_url", url);
        resIntent.putExtra("intent_my_webview_index", webViewIndex);
        setResult(RESULT_OK, resIntent);
        finish();
    }

    /**
     * Background 3 multiplies every pixel's RGB by the theme colour, with nothing added, to tint
     * the page; every other background uses a plain software layer.
     */
    private void applyLayerType() {
        int readingBackground = PreferenceStore.getBookBackground(activityContext);
        if (readingBackground == 3) {
            Paint paint = new Paint();
            paint.setColorFilter(new LightingColorFilter(DeviceUtils.getThemeColor(
                    activityContext, readingBackground), 0));
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void loadTableHtml(String originPath, String html) {
        String datatype = originPath.substring(0, originPath.lastIndexOf("/"))
                + "/table.html";
        webView.loadDataWithBaseURL(datatype, html, "text/html", "utf-8", null);
    }

    /**
     * Missing string extras become empty strings, so the mode checks below never meet null. If all
     * three single-table strings are present, modeOrigin wins even when a table position was also
     * passed.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        settings = (BookInfo) intent.getParcelableExtra("intent_now_settings");
        this.opfDir = intent.getStringExtra("intent_opf_dir");
        this.srcFile = intent.getStringExtra("intent_src_file");
        this.url = intent.getStringExtra("intent_url");
        this.webViewIndex = intent.getIntExtra("intent_my_webview_index", 10);
        this.originPath = intent.getStringExtra("intent_origin_path");
        this.head = intent.getStringExtra("intent_head");
        this.table = intent.getStringExtra("intent_table");
        originPathList = intent.getStringArrayListExtra("intent_origin_path_list");
        headList = intent.getStringArrayListExtra("intent_head_list");
        tableList = intent.getStringArrayListExtra("intent_table_list");
        tablePosition = intent.getIntExtra("intent_table_position", -1);
        if (originPath == null)
            originPath = new String("");
        if (head == null)
            head = new String("");
        if (table == null)
            table = new String("");
        // a single table needs its origin path, head and table markup; a table list needs a position
        if (originPath.length() > 0 && head.length() > 0 && table.length() > 0) {
            mode = modeOrigin;
        } else {
            if (tablePosition == -1)
                mode = modeNone;
            else
                mode = modeTable;
        }
    }

    /**
     * Renders the chapter through the native loader, but loads it with the intent's url as base
     * rather than the built file URL. When the loader returns null, the url is sent to the web
     * view's handler as message 1002.
     */
    private void loadPopupContent(String baseDir, String htmlFileName) {

        String baseUrl = ReaderUtil.buildFileUrl(baseDir, htmlFileName);
        byte[] retBuff = webView.loadDataReflow(settings, baseUrl, baseDir,
                htmlFileName, 0, settings.epubFileName, settings.drmId,
                settings.drmVersion, settings.epubFormat);
        int loadPricingStatus = -1;
        if (retBuff != null) {
            String textHtml = new String(retBuff);
            webView.loadDataWithBaseURL(url, textHtml,
                    "text/html", "utf-8", null);
            String jniflagText = textHtml.toLowerCase();

            loadPricingStatus = jniflagText.indexOf("<math") > 0 ? 1 : 0;
        }
        hasMath = loadPricingStatus == 1;
        hasMath = AppConfig.mathMlEnabled ? hasMath : false;
        if (loadPricingStatus == -1) {
            android.os.Message msg = webView.handler
                    .obtainMessage(1002);
            msg.obj = url;
            webView.handler.sendMessage(msg);
        }
    }

    /**
     * Reads mode and settings, so it must run after readIntentExtras. JavaScript is enabled
     * because the script bridge added here needs it.
     */
    private void initViews() {
        this.getWindow().setFlags(LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contentLayout = (LinearLayout) this.findViewById(R.id.contents_layout);
        int backgroundColor = DeviceUtils.getThemeColor(activityContext,
                PreferenceStore.getBookBackground(activityContext));
        contentLayout.setBackgroundColor(backgroundColor);
        // Low-profile system UI is applied on every device brand except one.
        if (!Build.BRAND.equals("Jide")) {
            contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        closeButton = (ImageView) this.findViewById(R.id.close_popup);
        closeButton.setOnClickListener(this);
        exitButton = (ImageView) this.findViewById(R.id.exit_and_move);
        exitButton.setOnClickListener(this);
        prevButton = (ImageView) this.findViewById(R.id.prev_img);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) this.findViewById(R.id.next_img);
        nextButton.setOnClickListener(this);

        this.webView = (PopupWebView) this.findViewById(R.id.webview_popup);
        this.webView.setWebViewClient(new PopupWebViewClient(this));
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setGeolocationEnabled(AppConfig.geolocationEnabled);
        this.webView.addJavascriptInterface(new PopupJavaScriptInterface(this),
                "CALROVIO_Android");
        chromeClient = new PopupChromeClient(this);
        this.webView.setWebChromeClient(chromeClient);

        bottomBar = (LinearLayout) this.findViewById(R.id.bottom_bar);
        // The bottom-bar icons are only replaced in table-list mode, the only mode that shows the
        // bar.
        if (this.mode == this.modeTable) {
            this.closeButton.setImageDrawable(ConfigHolder.getConfig().getCloseIcon());
            this.exitButton.setImageDrawable(ConfigHolder.getConfig().getMoveIcon());

            // right-to-left books swap the previous and next buttons
            if (this.settings.epubFormat == 2 || this.settings.epubFormat == 3) {
                // Removing and re-adding the views appends them in the order next, previous, exit.
                // The icons are also swapped, so the button that calls showPrevTable shows the
                // next icon.
                bottomBar.removeView(prevButton);
                bottomBar.removeView(nextButton);
                bottomBar.removeView(exitButton);

                bottomBar.addView(nextButton);
                bottomBar.addView(prevButton);
                bottomBar.addView(exitButton);

                this.prevButton.setImageDrawable(ConfigHolder.getConfig().getNextIcon());
                this.nextButton.setImageDrawable(ConfigHolder.getConfig().getPrevIcon());
            } else {
                this.prevButton.setImageDrawable(ConfigHolder.getConfig().getPrevIcon());
                this.nextButton.setImageDrawable(ConfigHolder.getConfig().getNextIcon());
            }
        }

        // Applies the user's stored orientation lock to the popup as well.
        setRequestedOrientation(PreferenceStore.getScreenOrientationLock(activityContext));
    }

    /**
     * Listens for "webview_popup_finish" once registerFinishReceiver runs; onDestroy unregisters
     * it.
     */
    BroadcastReceiver finishReceiver = new PopupFinishReceiver(this);

    /**
     * Also creates the font manager and applies the stored brightness, which onDestroy resets by
     * passing null.
     */
    private void registerFinishReceiver() {
        this.fontManager = new FontManager(activityContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("webview_popup_finish");
        registerReceiver(this.finishReceiver, filter);
        DeviceUtils.setBrightness(activityContext, PreferenceStore.getScreenBright(activityContext));
    }

    /**
     * arg1 carries 1 or 0 for MathML and arg2 carries the mode. The activity's own show message is
     * sent only for the two table modes.
     */
    final void sendInitMessage() {
        android.os.Message initMsg = webView.handler.obtainMessage(MSG_INIT);
        initMsg.arg1 = this.hasMath ? 1 : 0;
        initMsg.arg2 = this.mode;
        webView.handler.sendMessage(initMsg);
        if (mode != this.modeNone) {
            handler.sendEmptyMessage(MSG_SHOW);
        }
    }

    /**
     * First call sends -1 and every later call sends 1 as arg1.
     */
    final void sendNextMessage() {
        int num = 1;
        if (firstRun) {
            num = -1;
            this.firstRun = false;
        }
        android.os.Message nextMsg = webView.handler.obtainMessage(MSG_NEXT);
        nextMsg.arg1 = num;
        webView.handler.sendMessage(nextMsg);
    }

    private void returnTableIndex() {
        Intent resIntent = new Intent();
        resIntent.putExtra("intent_index", tablePosition);
        setResult(RESULT_OK, resIntent);
        finish();
    }

    /**
     * Clamps at the start: from 0 the index drops to -1, a toast appears, the index returns to 0
     * and nothing is reloaded.
     */
    private void showPrevTable() {
        tablePosition--;
        if (tablePosition < 0) {
            Alerts.showToast(activityContext, R.string.msg_table_first);
            tablePosition = 0;
        } else {
            showCurrentTable();
        }
    }

    /**
     * Clamps at the end: with 3 tables and position 2, the index becomes 3, a toast appears and it
     * returns to 2.
     */
    private void showNextTable() {
        tablePosition++;
        if (tablePosition >= tableList.size()) {
            Alerts.showToast(activityContext, R.string.msg_table_last);
            tablePosition = tableList.size() - 1;
        } else
            showCurrentTable();
    }

    final void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The close button finishes without a result, while the exit button returns the current table
     * index.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close_popup) {
            finish();
        }
        else if (id == R.id.exit_and_move) {
            returnTableIndex();
        } else if (id == R.id.prev_img) {
            showPrevTable();
        } else if (id == R.id.next_img) {
            showNextTable();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the table modes re-measure. The waiter gets mode 2 and the web view's size as it is
        // when the change is delivered, and as a daemon thread it does not keep the process alive.
        if (mode == modeOrigin || mode == modeTable) {
            PopupSizeWaiter waiter = new PopupSizeWaiter(this, 2,
                    webView.getWidth(), webView.getHeight());
            waiter.setDaemon(true);
            waiter.start();
        }
    }

     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Returning true consumes both volume keys, so they are not passed on to the default key
         // handling.
         switch (keyCode) {
             case KeyEvent.KEYCODE_VOLUME_DOWN:
             case KeyEvent.KEYCODE_VOLUME_UP:
                 return true;
             default:
                 return super.onKeyDown(keyCode, event);
         }
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.epub_webview_popup);
        // Must be set before readIntentExtras and the rest, because the view and receiver setup
        // read it.
        this.activityContext = this;

        this.readIntentExtras();
        this.initViews();
        registerFinishReceiver();

        if (mode == modeOrigin) {
            bottomBar.setVisibility(View.GONE);
            this.applyLayerType();
            // In table modes the view stays hidden until the size waiter and the show message have
            // produced the table.
            this.webView.setVisibility(View.INVISIBLE);
            PopupSizeWaiter waiter = new PopupSizeWaiter(this, 1, 0, 0);
            waiter.setDaemon(true);
            waiter.start();
        } else if (mode == modeTable) {
            bottomBar.setVisibility(View.VISIBLE);
            this.applyLayerType();
            this.webView.setVisibility(View.INVISIBLE);
            PopupSizeWaiter waiter = new PopupSizeWaiter(this, 1, 0, 0);
            waiter.setDaemon(true);
            waiter.start();
        } else {
            // mode==modeNone
            bottomBar.setVisibility(View.GONE);
            this.applyLayerType();
            this.loadPopupContent(opfDir, srcFile);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.webView.clearHistory();
        this.webView.clearCache(true);

        DeviceUtils.setBrightness(activityContext, null);

        // unregisterReceiver throws when the receiver is not registered, and this catch silently
        // ignores any such failure during teardown.
        try {
            unregisterReceiver(this.finishReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Called from page script on a thread that is not the UI thread, so it only posts the finished
     * table index as message 1003 to the activity's handler.
     */
    public static class PopupJavaScriptInterface implements JavascriptInterfaceCallback {
        final EPubViewerPopup popup;

        public PopupJavaScriptInterface(EPubViewerPopup owner) {
            popup = owner;
        }

        @JavascriptInterface
        public void ret_resize_table_completed(int index) {
            Message msg = popup.handler.obtainMessage(1003);
            msg.arg1 = index;
            popup.handler.sendMessage(msg);
        }
    }
}
