/*
 * Drives the chrome of a fixed-layout reader activity: a top bar, a thumbnail strip and two popups
 * over the host's root layout. The hosting activities call attachActivity before their base
 * onCreate, which applies the basic reader settings and hands the host a file source. They call
 * initialize after it, which builds the views and registers this controller and helpers with the
 * activity's event handler. From then on host callbacks and the FixedLayoutListener methods show,
 * hide and toggle those views, and page events fill the thumbnail strip.
 */
package com.calrovio.epub.lib.example.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calrovio.epub.lib.callbacks.HighlightListener;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.PageChangeListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.example.handlers.FileCacheWriter;
import com.calrovio.epub.lib.example.handlers.LogEventListener;
import com.calrovio.epub.lib.example.handlers.ToastMessageHandler;
import com.calrovio.epub.lib.example.menu.FixedLayoutThumbnailBar;
import com.calrovio.epub.lib.example.menu.FixedLayoutTopBar;
import com.calrovio.epub.lib.example.popup.MediaOverlayPopup;
import com.calrovio.epub.lib.example.popup.TocPopup;
import com.calrovio.epub.lib.example.storage.CacheResourceStore;
import com.calrovio.epub.lib.example.storage.RandomAccessFileSource;
import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.types.PageSide;

import java.util.ArrayList;

public class FixedLayoutController implements ItemSelectListener, HighlightListener, PageChangeListener, VisibilityListener, LayoutListener, FixedLayoutListener {

    /**
     * Set by both attachActivity and initialize. attachActivity sets only this and hostInterface,
     * so code reached before initialize may use nothing else.
     */
    private Context context = null;
    private Activity activity = null;

    private FrameLayout frameLayout = null;
    private FixedLayoutTopBar pageNavigator = null;
    private FixedLayoutThumbnailBar pageImageView = null;
    private MediaOverlayPopup overlayView = null;
    private TocPopup toolbar = null;

    private ReaderView hostInterface = null;
    private EventHandler bookReader = null;
    private PlaybackListener sideMenu = null;
    private BookLoadListener settings = null;

    private BookInfo bookData = null;
    /**
     * Once onPageRangeChanged sets this, nothing here clears it, so later onPageChanged calls add
     * no thumbnails for the rest of this controller's life.
     */
    private boolean suppressRender = false;

    /**
     * Looks up thumbnail i through the host context and appends it to the strip only when the host
     * returns one. context must implement BookHost or the cast throws ClassCastException.
     */
    private void showPageBitmap(int i) {
        BookHost host = (BookHost) context;
        Bitmap thumb = host.getThumbnail(i);
        if (thumb != null) {
            pageImageView.addThumbnail(thumb);
        }
    }

    /**
     * Wraps the last href from the host options in a RandomAccessFileSource and passes it, with a
     * cache store and cache writer, to the host's handleTouch. It needs only context and
     * hostInterface, which lets attachActivity call it before initialize.
     */
    private void setupBookSource() {
        String filePath = hostInterface.getOptions().lastHref;
        CacheResourceStore resourceStore = new CacheResourceStore(context);
        FileCacheWriter cacheWriter = new FileCacheWriter(context);
        hostInterface.handleTouch(new RandomAccessFileSource(filePath), resourceStore, cacheWriter);
    }

    /**
     * Every view is attached to frameLayout, so the root layout must be read first. The top bar
     * and both popups also receive this controller.
     */
    private void createViews() {
        pageNavigator = new FixedLayoutTopBar(activity, frameLayout, this);
        pageImageView = new FixedLayoutThumbnailBar(activity, frameLayout);
        overlayView = new MediaOverlayPopup(activity, frameLayout, this);
        toolbar = new TocPopup(activity, frameLayout, this);
    }

    /**
     * Each cast selects which handle overload receives this controller, so it is registered once
     * per listener role. overlayView must already exist, hence createViews runs first in
     * initialize.
     */
    private void registerListeners() {
        bookReader.handle((LayoutListener) this);
        bookReader.handle((VisibilityListener) this);
        bookReader.handle((ItemSelectListener) this);
        bookReader.handle((HighlightListener) this);
        bookReader.handle((PageChangeListener) this);
        bookReader.handle(overlayView);
        bookReader.handle(new LogEventListener(context));
        bookReader.handle(new ToastMessageHandler(context));
    }

    /**
     * Hides all four views, not just the two that setVisible(true) shows, and clears the TOC and
     * media-overlay toggles on the top bar.
     */
    private void resetViews() {
        pageNavigator.hide();
        pageImageView.hide();
        toolbar.hide();
        overlayView.hide();
        pageNavigator.setTocChecked(false);
        pageNavigator.setMediaOverlayChecked(false);
    }

    public void handleResume() {

    }

    @Override
    public void onPageChanged(int pageIndex) {
        // For pageIndex 3 this asks for thumbnails 0, 1 and 2 and appends each non-null one;
        // pageIndex 0 or less adds nothing.
        if (suppressRender == false) {
            for (int i = 0; i < pageIndex; i++)
                showPageBitmap(i);
        }
    }

    @Override
    public void onPageRangeChanged(int start, int end) {
        // Set before the lookup so that subsequent onPageChanged calls skip their loop; start 5
        // fetches thumbnail 4.
        suppressRender = true;
        showPageBitmap(start - 1);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onHighlight(int i, int count, String jason_id_str) {
        // Any highlight event clears the bookmark toggle, whatever its arguments.
        pageNavigator.setBookmarkChecked(false);
    }

    public void attachActivity(Activity userActivity) {
        hostInterface = (ReaderView) userActivity;
        context = userActivity;
        // Settings are applied before the file source is handed over, and both happen before the
        // activity's base onCreate.
        ReaderConfig.applyBasicConfig(userActivity);
        setupBookSource();
    }

    public void handleConfigurationChanged(Configuration newConfig) {

    }

    public void initialize(Bundle savedInstanceState, Activity userActivity) {
        context = userActivity;
        activity = userActivity;

        // The activity must implement all four interfaces; a missing one throws ClassCastException
        // here.
        bookReader = (EventHandler) activity;
        sideMenu = (PlaybackListener) activity;
        hostInterface = (ReaderView) activity;
        settings = (BookLoadListener) activity;

        frameLayout = hostInterface.getRootLayout();

        createViews();
        registerListeners();
    }

    @Override
    public void onLayoutChanged(BookInfo data) {
        bookData = data;
        toolbar.setBook(data);
    }

    @Override
    public void setToolbarVisible(boolean isVisible) {
        if (isVisible) {
            toolbar.show();
        } else {
            toolbar.hide();
        }
    }

    @Override
    public void onItemSelected(boolean checked, PageSide pageSide) {
        pageNavigator.setBookmarkChecked(checked);
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Both hosting activities discard this value and return the base class result.
        return true;
    }

    @Override
    public void setPageControlsVisible(boolean isVisible) {
        if (isVisible) {
            overlayView.show();
        } else {
            overlayView.hide();
        }
    }

    public void handlePause() {

    }

    @Override
    public void setSideMenuVisible(boolean isVisible) {
        if (isVisible) {
            // Starts or pauses playback through the activity's PlaybackListener rather than
            // changing any view.
            sideMenu.onPlay();
        } else {
            sideMenu.onPausePlayback();
        }
    }

    public void handleDestroy() {

    }

    @Override
    public void setVisible(boolean isVisible) {
        if (isVisible) {
            pageNavigator.show();
            pageImageView.show();
        } else {
            resetViews();
        }
    }

    public void handleBackPressed() {

    }

    @Override
    public void refreshBook() {
        hostInterface.refresh();
    }

    @Override
    public void setSeekBarVisible(boolean isVisible) {
        pageNavigator.setMediaOverlayEnabled(isVisible);
    }

    public void onClick(View v) {

    }

    @Override
    public void loadDefaultBookmarks() {
        // Builds one note carrying only a key and hands it, with two nulls and a separate position
        // string, to the activity's onBookLoaded.
        RemoteNote bookmark = new RemoteNote();
        String bookmarkdata = "FIXEDBOOK://1/2,/2/4";
        bookmark.key = bookmarkdata;

        ArrayList<RemoteNote> list = new ArrayList<RemoteNote>();
        list.add(bookmark);

        settings.onBookLoaded(null, null, list, "FIXEDBOOK://0,/2/4");
    }

    @Override
    public void refreshLayout() {

    }
}
