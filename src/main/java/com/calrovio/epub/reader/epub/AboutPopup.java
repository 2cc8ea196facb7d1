/*
 * Shows a help page in a web view, under an action bar with a title, an up button and a version
 * label aligned to the right. onCreate sets the layout and stores the activity as context. It then
 * builds the views, applies the saved screen brightness and loads the help page; loadPage uses
 * webView, so setupViews must run first. Back and the home button both end in onDoneAction, and
 * onDestroy clears the web view and calls setBrightness with null. The static block loads a native
 * library when the class is first loaded, before any instance exists.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.html.HtmlTemplate;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;

/**
 * <p>
 * ePub help activity
 */
public class AboutPopup extends Activity {
    private ActionBar actionBar;

    private LinearLayout actionBarView;

    private TextView versionText;

    protected Context context;

    PopupWebView webView = null;

    static {
        // Use JNI
        System.loadLibrary("gitdenepub");
    }

    /**
     * initiate activity
     */
    private void setupViews() {
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.label_help));
        actionBar.setDisplayUseLogoEnabled(true);
        // A transparent logo keeps the logo slot but draws nothing, so only the up arrow and the
        // title show.
        actionBar.setLogo(new ColorDrawable(getResources().getColor(
                R.color.transparent)));

        actionBar.setDisplayShowCustomEnabled(true);
        actionBarView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.action_bar_showing_version_name, null);

        // The custom view wraps its content and is anchored right and vertically centred, so it
        // sits at the opposite end from the title.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                | Gravity.RIGHT);

        actionBar.setCustomView(actionBarView, params);

        // The version view belongs to the action-bar layout inflated above, so it is looked up
        // only after setCustomView has placed that layout in the window.
        versionText = (TextView) findViewById(R.id.app_version_name_text);
        Resources res = getResources();
        // The version name is inserted into the format string; with a format of "Version %s" and a
        // name of "2.1", the label reads "Version 2.1".
        String version = String.format(
                res.getString(R.string.app_version_format),
                res.getString(R.string.app_version_name));
        versionText.setText(version);

        webView = (PopupWebView) findViewById(R.id.webview_popup);
        // Page events and long clicks go to separate helper objects that are each given this
        // activity.
        webView.setWebViewClient(new AboutPopupWebViewClient(this));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOnLongClickListener(new AboutPopupLongClickListener(this));

        WebSettings webSettings = webView.getSettings();
        // JavaScript and plugins are enabled for the help page, and LOAD_NO_CACHE makes every load
        // fetch the content again instead of using cached copies.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * native method provided by the gitdenepub library
     *
     * @param context object passed to the native side
     */
    final native int jniGetAboutPopupJavaScriptSource(Object context);

    /**
     * load html page to webview to show the help file
     *
     * @param path     target page path
     * @param fileName target page filename
     */
    private void loadPage(String path, String fileName) {
        ReaderUtil.buildFileUrl(path, fileName);
        BookInfo book = new BookInfo();
        // The page is built from the path, the file name, a new empty BookInfo and the constant 2.
        String helpPage = HtmlTemplate.buildPage(this.context,
                path, fileName, book, 2);
        // The HTML is loaded as a string with the asset html folder as its base URL, so relative
        // links and images resolve against the bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/html/", helpPage, "text/html", "utf-8", null);
    }

    /**
     * set screen brightness to the saved value
     */
    private void applyTheme() {
        // Reads the brightness stored in PreferenceStore and applies it to this screen.
        DeviceUtils.setBrightness(this.context,
                PreferenceStore.getScreenBright(this.context));
    }

    @Override
    public void onBackPressed() {
        // Back takes the same exit path as the home button, including the slide-out animation.
        onDoneAction();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epub_about_popup);
        // context must be set before setupViews, applyTheme and loadPage, because each of them
        // reads this.context.
        this.context = this;
        setupViews();
        applyTheme();
        String path = "/android_asset/html";
        // The page is always about_ko.html from the asset html path; nothing chooses it at
        // runtime.
        loadPage(path, "about_ko.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History and cache are cleared here so that the next open of the screen starts from an
        // empty web view.
        webView.clearHistory();
        webView.clearCache(true);
        DeviceUtils.setBrightness(this.context, null);
    }


    /**
     * close activity when hitting back or done buttons
     */
    private void onDoneAction() {
        AboutPopup.this.finish();
        // The 0 enter animation means no animation for the screen underneath, while this one
        // slides out to the right; the call must come right after finish to take effect.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Only the home (up) item is handled here; every other item goes to the superclass.
        switch (id) {
            case android.R.id.home:
                onDoneAction();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
