/*
 * Keeps the host's latest settings objects in static fields and pushes their values into the
 * global AppConfig, AppConfig2, ReaderFlags and ReaderGlobals fields. Page mode and theme go into
 * PreferenceStore instead. Each setter overwrites the previous object, and each getter returns
 * null until its setter has run. Host enum values are turned into the integer codes those globals
 * use.
 */
package com.calrovio.epub.lib.state;

import android.content.Context;

import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.settings.PageStyle;
import com.calrovio.epub.lib.settings.ReaderConfig;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;

public class ReaderSession {

    private static RenderSettings    renderSettings = null;
    /**
     * readerSetings holds the ReaderConfig from setPageSettings, and readerSettings holds the
     * PageStyle from applySettings; the names differ by one letter.
     */
    private static ReaderConfig      readerSetings  = null;
    private static DisplaySettings   displaySettings  = null;
    private static PageStyle         readerSettings = null;

    public static RenderSettings getReaderInfo() {
        return ReaderSession.renderSettings;
    }

    /**
     * Does nothing for a null pageSettings. marginIndex is written to the three font-size index
     * fields, and lineIndex goes to ReaderGlobals.mIndex and the line-spacing index.
     */
    public static void applySettings( Context context, PageStyle pageSettings ) {
        if (null != pageSettings) {
            ReaderSession.readerSettings = pageSettings;

            // Both branches store fontIndex as given, -1 included.
            if ( -1 == readerSettings.fontIndex ) {
                ReaderFlags.fontIndex = -1;
            } else {
                ReaderFlags.fontIndex = readerSettings.fontIndex;
            }

            AppConfig2.fontSizeIndex = readerSettings.marginIndex;
            AppConfig2.startFontSizeIndex = readerSettings.marginIndex;
            AppConfig.selectedFontSizeIndex = readerSettings.marginIndex;

            ReaderGlobals.mIndex = readerSettings.lineIndex;
            AppConfig.lineSpacingIndex = readerSettings.lineIndex;

            // ORIGINAL maps to 1, JUSTIFY to 2 and LEFT to 3; any other value leaves
            // AppConfig.textAlign unchanged.
            if ( readerSettings.textAlign == TextAlign.ORIGINAL ) {
                AppConfig.textAlign = 1;
            } else if ( readerSettings.textAlign == TextAlign.LEFT ) {
                AppConfig.textAlign = 3;
            } else if ( readerSettings.textAlign == TextAlign.JUSTIFY ) {
                AppConfig.textAlign = 2;
            }

            // SINGLE gives 2, DUAL 3 and SCROLL 4; any other value, null included, falls back to 2
            // like SINGLE.
            int pageMode = 0;
            if ( readerSettings.pageMode == PageMode.SINGLE ) {
                pageMode = 2;
            } else if ( readerSettings.pageMode == PageMode.DUAL ) {
                pageMode = 3;
            } else if ( readerSettings.pageMode == PageMode.SCROLL ) {
                pageMode = 4;
            } else {
                pageMode = 2;
            }

            PreferenceStore.setPageConfig( context, pageMode );

            // WHITE gives 1, BLACK 2 and SEPIA 3; any other value, null included, falls back to 3
            // like SEPIA.
            int theme = 0;
            if ( readerSettings.theme == ThemeColor.WHITE ) {
                theme = 1;
            } else if ( readerSettings.theme == ThemeColor.SEPIA ) {
                theme = 3;
            } else if ( readerSettings.theme == ThemeColor.BLACK ) {
                theme = 2;
            } else
                theme = 3;

            PreferenceStore.setBookBackground( context, theme );
        }
    }

    /**
     * The parameter readerSettings hides the PageStyle field of the same name, so this stores the
     * DisplaySettings in displaySettings. A null argument throws NullPointerException when scroll
     * is read.
     */
    public static void setReaderConfig( DisplaySettings readerSettings ) {
        ReaderSession.displaySettings = readerSettings;
        AppConfig.scrollMode = ReaderSession.displaySettings.scroll.enabled;
    }

    /**
     * Stores renderSettings and copies its general and image flags into AppConfig; a null argument
     * throws NullPointerException.
     */
    public static void setReaderInfo( RenderSettings renderSettings ) {
        ReaderSession.renderSettings = renderSettings;

        AppConfig.showPageNumber = ReaderSession.renderSettings.general.showPageNumber;
        AppConfig.showBookTitle = ReaderSession.renderSettings.general.showBookTitle;
        AppConfig.useVolumeKey = ReaderSession.renderSettings.general.useVolumeKey;
        AppConfig.keepScreenOn = ReaderSession.renderSettings.general.keepScreenOn;
        AppConfig.fullScreen = ReaderSession.renderSettings.general.fullScreen;
        AppConfig.highQualityImage = ReaderSession.renderSettings.image.highQuality;
        AppConfig.layoutWidth = ReaderSession.renderSettings.general.layoutWidth;
        AppConfig.pageAnimation = ReaderSession.renderSettings.general.pageAnimation;
    }

    /**
     * The ReaderConfig is stored even when its font data fails the check below; in that case the
     * AppConfig globals keep their old values.
     */
    public static void setPageSettings( ReaderConfig pageSetings ) {
        ReaderSession.readerSetings = pageSetings;

        // Requires a non-empty size list and a fontSizeIndex inside it.
        if ( ReaderSession.readerSetings.fonts.fontSizes.length > 0 && ReaderSession.readerSetings.fonts.fontSizeIndex > -1 && ReaderSession.readerSetings.fonts.fontSizeIndex < ReaderSession.readerSetings.fonts.fontSizes.length ) {
            // fontSizes and defaultFontSizes both get the same array object, so a later change
            // through one shows through the other.
            AppConfig2.fontSizes = ReaderSession.readerSetings.fonts.fontSizes;
            AppConfig2.defaultFontSizes = ReaderSession.readerSetings.fonts.fontSizes;

            AppConfig2.fontScales = new int[ReaderSession.readerSetings.fonts.fontSizes.length];
            AppConfig2.defaultFontScales = new int[ReaderSession.readerSetings.fonts.fontSizes.length];

            AppConfig2.fontSizeIndex = ReaderSession.readerSetings.fonts.fontSizeIndex;
            AppConfig2.startFontSizeIndex = ReaderSession.readerSetings.fonts.fontSizeIndex;
            AppConfig.selectedFontSizeIndex = ReaderSession.readerSetings.fonts.fontSizeIndex;

            // Each scale is a size as a rounded percentage of the selected size. Sizes {12, 16,
            // 20} with index 1 give 75, 100 and 125, and the selected entry gets 100 whenever its
            // size is non-zero.
            for ( int i = 0; i < ReaderSession.readerSetings.fonts.fontSizes.length; i++ ) {
                int fontValue = Math.round( ((float) ReaderSession.readerSetings.fonts.fontSizes[i] / (float) ReaderSession.readerSetings.fonts.fontSizes[ReaderSession.readerSetings.fonts.fontSizeIndex]) * 100 );
                int num = (int) fontValue;

                AppConfig2.fontScales[i] = num;
                AppConfig2.defaultFontScales[i] = num;
            }
        }
    }

    public static ReaderConfig getPageSettings() {
        return readerSetings;
    }

    public static DisplaySettings getReaderConfig() {
        return displaySettings;
    }
}
