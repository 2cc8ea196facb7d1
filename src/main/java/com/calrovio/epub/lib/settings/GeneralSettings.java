package com.calrovio.epub.lib.settings;

import com.calrovio.epub.lib.types.FileType;

public class GeneralSettings {

    final RenderSettings owner;

    public boolean autoFit;
    public boolean showHeader;
    public boolean invertColors;
    public boolean keepScreenOn;

    public boolean showPageNumber;
    public boolean showProgress;
    public boolean smoothScroll;

    public boolean hapticFeedback;
    public boolean pageAnimation;

    public boolean showBookTitle;
    public boolean useVolumeKey;
    public boolean fullScreen;

    public FileType fileType;

    public int pageOffset;
    public int layoutWidth;
    // Host-side reader options: vertical swipes send their chapter and menu events, a tap in the
    // top zone reverses the page direction, and text handed to the host is cut to maxTextLength
    // characters when that is positive.
    public boolean swipeEnabled;
    public boolean reverseTapEnabled;
    public int maxTextLength;
    // Features an embedding app turns on or off (the example sets them), and the page it starts on.
    public boolean bookmarkEnabled;
    public boolean highlightEnabled;
    public boolean nightMode;
    public boolean memoEnabled;
    public boolean searchEnabled;
    public boolean tocEnabled;
    public boolean mediaOverlayEnabled;
    public boolean textSelectionEnabled;
    public int startPage;

    /**
     constructor
     */
    public GeneralSettings(RenderSettings owner) {

        // owner is final, fixed to the RenderSettings that built this.
        this.owner = owner;

        autoFit = true;
        showHeader = true;
        invertColors = false;
        keepScreenOn = false;
        showPageNumber = true;
        showProgress = true;
        smoothScroll = true;
        hapticFeedback = true;
        pageAnimation = true;
        showBookTitle = true;
        useVolumeKey = false;
        fullScreen = false;
        // Same FileType default as ImageSettings.
        fileType = FileType.EXTENSION;
        pageOffset = 0;
        layoutWidth = 0;
        swipeEnabled = true;
        reverseTapEnabled = true;
        maxTextLength = 0;
    }
}
