/*
 * Holds the reader's static tables and defaults: font size levels with their text zoom
 * percentages, MathML size steps, theme tables, storage folders built from appFolder of AppConfig,
 * and library-mode switches. Everything but the constants is mutable static state, so a change
 * made anywhere is seen everywhere. fontSizes, defaultFontSizes, FONT_SIZES and phoneFontSizes are
 * one and the same array, so writing an element through any of them changes all four. fontScales
 * and defaultFontScales are separate copies of phoneTextZooms.
 */
package com.calrovio.epub.reader.config;

import android.content.Context;


/**
 * The reader's sizes, folders and library (SDK) switches. It extends AppConfig, so the names
 * that both use resolve to one value.
 */
public class AppConfig2 extends AppConfig {

	// font size levels: the sizes, and the zoom percentages the WebView applies per level
	public static int[] fontSizes = {12, 14, 16, 18, 20, 22, 24, 28, 32};
	public static int[] defaultFontSizes = fontSizes;
	public static final int[] FONT_SIZES = fontSizes;
	public static int[] phoneFontSizes = fontSizes;
	public static int[] tabletFontSizes = {14, 16, 18, 20, 22, 24, 28, 32, 36};
	/**
	 * Each zoom is that level's size as a percentage of the level-3 size. On phones 12/18 gives 67
	 * and 32/18 gives 178. On tablets 14/20 gives 70 and 36/20 gives 180.
	 */
	public static int[] phoneTextZooms = {67, 78, 89, 100, 111, 122, 133, 156, 178};
	public static int[] tabletTextZooms = {70, 80, 90, 100, 110, 120, 140, 160, 180};
	/**
	 * clone() makes a new array, so changing fontScales leaves phoneTextZooms and
	 * defaultFontScales as they were.
	 */
	public static int[] fontScales = phoneTextZooms.clone();
	public static int[] defaultFontScales = phoneTextZooms.clone();
	/**
	 * Level 3 is size 18 on phones and 20 on tablets, and zoom 100 on both.
	 */
	public static final int DEFAULT_FONT_SIZE_INDEX = 3;
	/**
	 * Level 4 is size 20 on phones, with zoom 111 on phones and 110 on tablets.
	 */
	public static final int EINK_FONT_SIZE_INDEX = 4;
	public static int startFontSizeIndex = DEFAULT_FONT_SIZE_INDEX;
	public static int defaultFontIndex = 0;
	public static int defaultFontLevel = DEFAULT_FONT_SIZE_INDEX;
	public static int[] mathmlSizesModern = {100, 110, 120, 130, 140};
	public static int[] mathmlSizesLegacy = {90, 100, 110, 120, 130};
	public static String[] mathClasses = {"math"};
	public static String[] largeScreenMathClasses = {"math", "math-large"};

	// 1-based theme and spine tables
	public static int[] colorOptions = {0, 1, 2, 3};
	public static int[] pageBgColors = {0, 1, 2, 3};

	// folders below the external storage root
	public static String appDir = "/" + appFolder;
	public static String appDirectory = "/" + appFolder;
	public static String appFolderName = appFolder;
	public static String bookFolder = appFolder + "/books";
	public static String bookDirectory = appFolder + "/books";
	public static String drmCacheDir = "/" + appFolder + "/.drm_cache";
	public static String drmKeyDir = "/" + appFolder + "/.drm_key";
	public static String fontServerUrl = "";
	// the store server (sign-in, buy list, sync, book and thumbnail downloads): scheme and host
	public static String storeServerUrl = "https://www.bookstore.example";

	public static boolean devBuild = false;
	public static boolean einkMode = false;
	public static boolean isCustomEnvironment = false;
	public static boolean localOnly = false;

	// options of library (SDK) mode; the mode itself is syncEnabled, which a reader's setupViews switches on
	public static boolean restrictedMode = false;
	public static boolean delegateErrors = false;
	public static boolean reportErrors = false;
	public static boolean reportMediaErrors = false;
	public static boolean reportMissingMedia = false;
	public static boolean mediaErrorHandling = false;
	public static boolean isPreviewMode = false;
	public static boolean drmDisabled = false;
	public static boolean isIgnoreWebFont = false;
	public static boolean libraryReady = false;


	public static String getAppDirectoryName() {
		return "/" + appFolder;
	}

	public static String getDataFolderName() {
		return "/" + appFolder + "/.data";
	}

	public static String getConfigDirectoryName(Context context) {
		return "/" + appFolder + "/.config";
	}

	// Imported books are kept with the other unpacked packages, apart from bookDirectory, the
	// store's download folder, which the shelf empties whenever it cancels downloads.
	public static String getBookDirectory(Context context) {
		// Gives the same path as getStoragePath, so both change together if getEpubPackagePath
		// changes.
		return getEpubPackagePath(context);
	}

	public static String getStoragePath(Context context) {
		return getEpubPackagePath(context);
	}
}
