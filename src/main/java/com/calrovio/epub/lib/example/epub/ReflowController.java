/*
 * Drives the chrome of a reflowable reader activity: top and bottom bars and five popups over the
 * host's root layout, plus playback and bookmark plumbing. The hosting activity calls
 * attachActivity before its base onCreate, which applies the full reader settings and hands the
 * host a file source. It calls initialize afterwards, which builds the views and registers this
 * controller, several popups and logging helpers with the activity's event handler. Host callbacks
 * then update the bars, the ReflowListener methods show and hide individual popups, and results
 * from a started activity select a table-of-contents entry.
 */
package com.calrovio.epub.lib.example.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.ImageWriter;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.SeekBarListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.example.common.Constants;
import com.calrovio.epub.lib.example.handlers.LogEventListener;
import com.calrovio.epub.lib.example.handlers.ToastMessageHandler;
import com.calrovio.epub.lib.example.menu.ReflowBottomBar;
import com.calrovio.epub.lib.example.menu.ReflowTopBar;
import com.calrovio.epub.lib.example.popup.MemoPopup;
import com.calrovio.epub.lib.example.popup.ReflowMediaOverlayPopup;
import com.calrovio.epub.lib.example.popup.TextSearchPopup;
import com.calrovio.epub.lib.example.popup.TocPopup2;
import com.calrovio.epub.lib.example.popup.ViewSettingPopup;
import com.calrovio.epub.lib.example.storage.CacheResourceStore;
import com.calrovio.epub.lib.example.storage.RandomAccessFileSource;
import com.calrovio.epub.lib.example.handlers.FileCacheWriter;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageSide;

import java.util.ArrayList;

/**
 * Sample Reflow Book Controller
 */
public class ReflowController implements ItemSelectListener, VisibilityListener, ImageWriter, SeekBarListener, LayoutListener, ReflowListener {

    /**
     * Set by attachActivity and again by initialize; activity and the view fields exist only after
     * initialize.
     */
    private Context context = null;
    private Activity activity = null;

    private FrameLayout frameLayout = null;
    private ReflowTopBar reflowNavigator = null;
    private ReflowBottomBar pageView = null;
    private ViewSettingPopup zoomControls = null;
    private ReflowMediaOverlayPopup seekBarView = null;
    private TextSearchPopup bookmarkView = null;
    private MemoPopup highlightView = null;
    private TocPopup2 tocView = null;

    private ReaderView hostInterface = null;
    private EventHandler bookReader = null;
    private PlaybackListener sideMenu = null;
    private BookLoadListener settings = null;

    /**
     * Wraps the last href in a RandomAccessFileSource and passes it, with a cache store and cache
     * writer, to handleTouch. It needs only context and hostInterface.
     */
    private void setupBookSource() {
        String filePath = hostInterface.getOptions().lastHref;

        CacheResourceStore resourceStore = new CacheResourceStore(context);
        FileCacheWriter cacheWriter = new FileCacheWriter(context);
        hostInterface.handleTouch(new RandomAccessFileSource(filePath), resourceStore, cacheWriter);
    }

    /**
     * frameLayout must be read before this. The top bar, media overlay popup and TOC popup also
     * receive this controller.
     */
    private void createViews() {
        reflowNavigator = new ReflowTopBar(activity, frameLayout, this);
        pageView = new ReflowBottomBar(activity, frameLayout);
        zoomControls = new ViewSettingPopup(activity, frameLayout);
        seekBarView = new ReflowMediaOverlayPopup(activity, frameLayout, this);
        bookmarkView = new TextSearchPopup(activity, frameLayout);
        highlightView = new MemoPopup(activity, frameLayout);
        tocView = new TocPopup2(activity, frameLayout, this);
    }

    /**
     * Each cast picks a handle overload, so this controller is registered once per role and the
     * memo popup three times, for drawing, touch and selection. The popups must already exist.
     */
    private void registerListeners() {
        bookReader.handle((LayoutListener) this);
        bookReader.handle((VisibilityListener) this);
        bookReader.handle((SeekBarListener) this);
        bookReader.handle((ItemSelectListener) this);
        bookReader.handle((ImageWriter) this);
        bookReader.handle(seekBarView);
        bookReader.handle(bookmarkView);
        bookReader.handle((DrawListener) highlightView);
        bookReader.handle((TouchListener) highlightView);
        bookReader.handle((SelectionListener) highlightView);
        bookReader.handle(tocView);
        bookReader.handle(new LogEventListener(context));
        bookReader.handle(new ToastMessageHandler(context));
    }

    /**
     * Hides every bar and popup, using hideAll for the memo popup, and clears the TOC,
     * media-overlay, Aa and search toggles.
     */
    private void resetViews() {
        reflowNavigator.hide();
        pageView.hide();
        tocView.hide();
        seekBarView.hide();
        zoomControls.hide();
        bookmarkView.hide();
        highlightView.hideAll();
        reflowNavigator.setTocChecked(false);
        reflowNavigator.setMediaOverlayChecked(false);
        reflowNavigator.setAaChecked(false);
        reflowNavigator.setSearchChecked(false);
    }

    public void handleResume() {

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK is handled. data must then be non-null, and a
        // missing intent_index extra passes -1 to setNavItems.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                int result_index = data.getIntExtra("intent_index", -1);
                tocView.host.setNavItems(NavItemType.TABLE, result_index);
            }
        }
    }

    public void attachActivity(Activity userActivity) {
        hostInterface = (ReaderView) userActivity;
        context = userActivity;
        // Uses the full settings, unlike the fixed-layout controller's basic ones.
        ReaderConfig.applyFullConfig(userActivity);
        setupBookSource();
    }

    public void handleConfigurationChanged(Configuration newConfig) {

    }

    public void initialize(Bundle savedInstanceState, Activity userActivity) {
        context = userActivity;
        activity = userActivity;

        // The activity must implement all four interfaces; otherwise a ClassCastException is
        // thrown.
        bookReader = (EventHandler) activity;
        sideMenu = (PlaybackListener) activity;
        hostInterface = (ReaderView) activity;
        settings = (BookLoadListener) activity;
        frameLayout = hostInterface.getRootLayout();

        createViews();
        registerListeners();
    }

    @Override
    public void onSeekStart(SeekBar seekBar) {

    }

    @Override
    public void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onLayoutChanged(BookInfo data) {
        // Refreshes the view-setting popup on each layout change.
        zoomControls.refresh();
    }

    @Override
    public void highlightRange(String text, int start, int length, int pageIndex, int spineIndex) {
        // Zeros fill the audio and video time slots that onSeekDetail supplies.
        pageView.updatePageInfo(text, start, length, pageIndex, spineIndex, 0, 0);
    }

    @Override
    public void onSeekDetail(String text, int start, int length, int pageIndex, int spineIndex, String video_loc, int audio_time, int video_time) {
        // A detail update clears the bookmark toggle before the bottom bar shows the new position
        // and times.
        reflowNavigator.setBookmarkChecked(false);
        pageView.updatePageInfo(text, start, length, pageIndex, spineIndex, audio_time, video_time);
    }

    @Override
    public void setMenuVisible(boolean isVisible) {
        if (isVisible) {
            tocView.show();
        } else {
            tocView.hide();
        }
    }

    @Override
    public void onSeekLabel(String from, String to) {
        pageView.showMessage(from, to);
    }

    @Override
    public void onItemSelected(boolean checked, PageSide pageSide) {
        // Logs the side, then mirrors checked onto the top bar. A side other than these three is
        // not logged but still updates the toggle.
        if (pageSide == PageSide.SINGLE) {
            Log.d(Constants.tag, "onBookmark - Reflow / show - " + checked);
        } else if (pageSide == PageSide.LEFT) {
            Log.d(Constants.tag, "onBookmark - Reflow - Left / show - " + checked);
        } else if (pageSide == PageSide.RIGHT) {
            Log.d(Constants.tag, "onBookmark - Reflow - Right / show - " + checked);
        }
        reflowNavigator.setBookmarkChecked(checked);
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {

        // Both hosting activities ignore this value.
        return true;
    }

    @Override
    public boolean writeImage(String filename, byte[] data) {

        return false;
    }

    public boolean canGoBack() {

        // Always true, so the reflow activities' onBackPressed always reaches the base class.
        return true;
    }

    public void handlePause() {

    }

    @Override
    public void onSeekStop(SeekBar seekBar) {

    }

    @Override
    public void setSearchVisible(boolean isVisible) {
        // Shows or hides the media overlay popup held in seekBarView.
        if (isVisible) {
            seekBarView.show();
        } else {
            seekBarView.hide();
        }
    }

    public void handleDestroy() {

    }

    @Override
    public void setNoteVisible(boolean isVisible) {
        // Shows or hides the view-setting popup.
        if (isVisible) {
            zoomControls.show();
        } else {
            zoomControls.hide();
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Showing brings back only the two bars; hiding runs resetViews and closes every popup
        // too.
        if (isVisible) {
            reflowNavigator.show();
            pageView.show();
        } else {
            resetViews();
        }
    }

    @Override
    public void refreshBook() {
        hostInterface.refresh();
    }

    @Override
    public void setTocVisible(boolean isVisible) {
        // Shows or hides the text search popup.
        if (isVisible) {
            bookmarkView.show();
        } else {
            bookmarkView.hide();
        }
    }

    @Override
    public void loadDefaultBookmarks() {
        // Fifteen keys, some repeated: entries 2 and 3, and entries 5 and 6, are identical, and
        // each becomes its own note.
        ArrayList<String> array = new ArrayList<String>();
        array.add("NBOOKMARK://0,/2/4/2/2[heading_id_1]/2");
        array.add("NBOOKMARK://1,/2/4/2/2/1:0");
        array.add("NBOOKMARK://2,/2/4/2/1:0");
        array.add("NBOOKMARK://2,/2/4/2/1:0");
        array.add("NBOOKMARK://2,/2/4/6/2[sigil_toc_id_2]/1:0");
        array.add("NBOOKMARK://2,/2/4/18/2[sigil_toc_id_3]/1:0");
        array.add("NBOOKMARK://2,/2/4/18/2[sigil_toc_id_3]/1:0");
        array.add("NBOOKMARK://2,/2/4/18/16/1:7");
        array.add("NBOOKMARK://2,/2/4/18/19:49");
        array.add("NBOOKMARK://3,/2/4/4/2/1:0");
        array.add("NBOOKMARK://3,/2/4/6/2/1:0");
        array.add("NBOOKMARK://3,/2/4/8/4/1:35");
        array.add("NBOOKMARK://3,/2/4/4/4/1:35");
        array.add("NBOOKMARK://3,/2/4/8/6/5:0");
        array.add("NBOOKMARK://3,/2/4/8/22/2");

        ArrayList<RemoteNote> settingsNotes = new ArrayList<RemoteNote>();
        // The bound of 15 must match the list size, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < 15; i++) {
            RemoteNote bkmk = new RemoteNote();
            bkmk.key = array.get(i);
            // Appends i to a fixed digit prefix, so notes 0 to 9 get one extra digit and notes 10
            // to 14 get two.
            bkmk.date = "20141222103721" + i;
            bkmk.text = "toc title : " + i;
            bkmk.memo = "bookmark text :" + i;
            settingsNotes.add(bkmk);
        }
        // Passes the notes with two nulls and an empty position string, unlike the fixed-layout
        // controller's non-empty one.
        settings.onBookLoaded(null, null, settingsNotes, "");
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            // Starts or pauses playback through the activity rather than changing a view.
            sideMenu.onPlay();
        } else {
            sideMenu.onPausePlayback();
        }
    }

    @Override
    public void refreshLayout() {

    }

    @Override
    public void setPageNumberVisible(boolean isVisible) {
        // Enables or disables the media-overlay toggle on the top bar.
        reflowNavigator.setMediaOverlayEnabled(isVisible);
    }

    public void onClick(View v) {

    }
}
