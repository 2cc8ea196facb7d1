/*
 * Fills the shared render settings and hands them to the host through setupViews, along with a
 * reader config, display settings, theme resources, a toast error handler and the activity classes
 * for each layout slot. The reflow controller uses the full variant and the fixed-layout
 * controller the basic one.
 */
package com.calrovio.epub.lib.example.epub;

import android.app.Activity;

import com.calrovio.epub.lib.example.handlers.ToastErrorHandler;
import com.calrovio.epub.lib.example.storage.ReaderThemeResources;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.model.FontInfo;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.types.FileType;

import java.util.ArrayList;

public class ReaderConfig {
    /**
     * One static instance is shared by both methods, and each sets only its own fields. Values
     * from an earlier call, such as the general flags, stay in place after the other method runs.
     */
    public static RenderSettings config = new RenderSettings();

    public static void applyFullConfig(Activity userActivity) {
        ReaderView hostInterface = (ReaderView) userActivity;

        config.general.pageAnimation = false;
        config.general.bookmarkEnabled = true;
        config.general.highlightEnabled = true;
        config.general.nightMode = false;
        config.general.memoEnabled = true;
        config.general.searchEnabled = true;
        config.general.tocEnabled = true;
        config.general.mediaOverlayEnabled = true;
        config.general.textSelectionEnabled = true;
        config.general.fileType = FileType.EXTENSION;
        config.general.startPage = 0;

        FontInfo config1 = new FontInfo();
        config1.name = "font_name_1";
        config1.path = "file:///android_asset/fonts/angelina.ttf";

        FontInfo config2 = new FontInfo();
        config2.name = "font_name_2";
        config2.path = "file:///storage/emulated/0/DCIM/KoPubBatangBold.ttf";

        ArrayList<FontInfo> configs = new ArrayList<FontInfo>();
        configs.add(config1);
        configs.add(config2);

        // Fully qualified because this class is also named ReaderConfig.
        com.calrovio.epub.lib.settings.ReaderConfig options = new com.calrovio.epub.lib.settings.ReaderConfig();
        options.fonts.pageList = configs;
        // Eleven sizes from 10 to 60 in steps of 5; fontSizeIndex 1 is the position of 15 in this
        // array.
        options.fonts.fontSizes = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
        options.fonts.fontSizeIndex = 1;
        options.fonts.zoomLevels = new int[]{100, 150, 200};

        DisplaySettings displaySettings = new DisplaySettings();
        displaySettings.scroll.enabled = false;

        ReaderThemeResources themeSource = new ReaderThemeResources(userActivity);
        ToastErrorHandler errorHandler = new ToastErrorHandler(userActivity);

        // Both methods register the same five classes, including the fixed-layout and reflow
        // activities whose controllers call back into this class.
        PageViewClasses classes = new PageViewClasses();
        classes.reflowOnePage = ReflowOnePageEx.class;
        classes.reflowTwoPage = ReflowTwoPageEx.class;
        classes.reflowScroll = ReflowScrollPageEx.class;
        classes.fixedLayoutOnePage = FixedLayoutOnePageEx.class;
        classes.fixedLayout = FixedLayoutTwoPageEx.class;
        hostInterface.setupViews(config, options, displaySettings, themeSource, errorHandler, classes);
    }

    public static void applyBasicConfig(Activity userActivity) {
        ReaderView hostInterface = (ReaderView) userActivity;

        // Thumbnails are enabled at 150 by 100 with the extension-based file type; the general
        // flags are untouched.
        config.image.thumbnailEnabled = true;
        config.image.thumbnailWidth = 150;
        config.image.thumbnailHeight = 100;
        config.image.fileType = FileType.EXTENSION;

        // Left at its defaults here, with no fonts, sizes or zoom levels set.
        com.calrovio.epub.lib.settings.ReaderConfig options = new com.calrovio.epub.lib.settings.ReaderConfig();

        DisplaySettings displaySettings = new DisplaySettings();
        // Zoom is turned on here, whereas the full variant only turns scrolling off.
        displaySettings.zoom.enabled = true;

        ReaderThemeResources themeSource = new ReaderThemeResources(userActivity);
        ToastErrorHandler errorHandler = new ToastErrorHandler(userActivity);

        PageViewClasses classes = new PageViewClasses();
        classes.reflowOnePage = ReflowOnePageEx.class;
        classes.reflowTwoPage = ReflowTwoPageEx.class;
        classes.reflowScroll = ReflowScrollPageEx.class;
        classes.fixedLayoutOnePage = FixedLayoutOnePageEx.class;
        classes.fixedLayout = FixedLayoutTwoPageEx.class;
        hostInterface.setupViews(config, options, displaySettings, themeSource, errorHandler, classes);
    }

}
