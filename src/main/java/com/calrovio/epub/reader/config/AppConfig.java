/*
 * Process-wide settings held in public static fields. Any code can read or assign them, and an
 * assigned value lasts until the process ends; a new process starts again from the defaults
 * written here. Only getEpubPackagePath derives anything, building the package folder path from
 * appFolder.
 */
package com.calrovio.epub.reader.config;

import android.content.Context;

import com.calrovio.epub.lib.types.RenderMode;
import com.calrovio.epub.lib.types.ResourceLoader;

/**
 * The reader's configuration: static values that the start-up code, the preferences and the
 * library settings write and the readers read. AppConfig2 extends this class, so a name used on
 * both (fontSizeIndex, appFolder, syncEnabled, ...) is one value.
 */
public class AppConfig {

	// folders under the external storage root, and the app's name and version
	public static String appName = "CalrovioReader";
	public static String appVersion = "1.0";
	/**
	 * appFolder is also read by getEpubPackagePath, so reassigning it changes the path that method
	 * returns.
	 */
	public static String appFolder = "CalrovioReader";
	public static String fontDownloadUrl = "";

	// reading options written by PreferenceStore and ReaderSession
	public static Boolean pageTurnEffect = Boolean.FALSE;
	/**
	 * These four fields are boxed Boolean, unlike the primitive flags below, so unboxing one that
	 * has been set to null throws NullPointerException.
	 */
	public static Boolean jpForceToVerticalRtl = Boolean.FALSE;
	public static Boolean tapToTurnPages = Boolean.TRUE;
	public static Boolean readAloudTts = Boolean.FALSE;
	/**
	 * Both size indexes start at 3 and are separate fields, so assigning one leaves the other
	 * unchanged.
	 */
	public static int fontSizeIndex = 3;
	public static int selectedFontSizeIndex = 3;
	public static int lineHeight = 0;
	public static int lineSpacingIndex = 0;
	public static int textAlign = 0;
	public static int layoutWidth = 0;
	public static boolean scrollMode = false;
	public static boolean showPageNumber = true;
	public static boolean showBookTitle = true;
	public static boolean useVolumeKey = false;
	public static boolean keepScreenOn = false;
	public static boolean fullScreen = false;
	public static boolean highQualityImage = false;
	public static boolean pageAnimation = true;
	public static boolean customFontEnabled = false;
	public static boolean keepReader = false;

	// Japanese layout
	public static int jaEpubFormat = 0;
	/**
	 * Each of these similarly named fields holds its own value; assigning one, such as
	 * jpEpubFormat, leaves the others as they were.
	 */
	public static int jpEpubFormat = 0;
	public static int japaneseEpubFormat = 0;
	public static int japaneseWritingMode = 0;
	public static boolean forceJaFormat = false;
	public static boolean forceJapaneseFormat = false;
	public static boolean jaLayoutEnabled = false;
	public static boolean japaneseEnabled = false;
	public static boolean japaneseLayout = false;
	public static boolean japaneseLayoutEnabled = false;
	public static boolean japaneseModeOverride = false;
	public static boolean jpForceVertical = false;
	public static boolean verticalJapanese = false;
	public static boolean verticalLayout = false;
	public static boolean verticalTextEnabled = false;

	// features of the reader
	public static boolean curlEffectEnabled = false;
	/**
	 * curlEnabled, pageCurlEnabled, useCurlEffect and usePageCurl are likewise separate flags,
	 * each defaulting to false.
	 */
	public static boolean curlEnabled = false;
	public static boolean pageCurlEnabled = false;
	public static boolean useCurlEffect = false;
	public static boolean usePageCurl = false;
	public static boolean pageAnimationEnabled = true;
	public static boolean debugEnabled = false;
	public static boolean enabled = false;
	public static boolean fixedPagination = false;
	public static boolean flagEnabled = false;
	public static boolean geolocationEnabled = false;
	public static boolean holdActionAllowed = false;
	public static boolean holdActionEnabled = false;
	public static boolean imageTableEnabled = true;
	public static boolean keepPageState = false;
	public static boolean mathMlEnabled = false;
	public static boolean mathmlEnabled = false;
	public static boolean mediaEnabled = true;
	public static boolean mediaServerEnabled = false;
	public static boolean offlineMode = false;
	public static boolean pageImageEnabled = false;
	public static boolean showPageImages = false;
	public static boolean penEnabled = true;
	public static boolean previewMode = false;
	public static boolean readAloudEnabled = true;
	public static boolean reportProgress = false;
	public static boolean selectionDisabled = false;
	public static boolean serveSyncFiles = false;
	public static boolean skipSmilCheck = false;
	public static boolean syncEnabled = false;
	public static boolean syncedResourcesEnabled = false;
	public static boolean thumbnailsEnabled = false;
	public static boolean useFixedValue = false;
	public static boolean useNativeSync = false;
	public static boolean webMessageEnabled = false;

	// arguments of the native text layout
	public static String spacingEm = "0";
	public static String spacingHangeul = "0";
	public static String toastColor = "#000000";
	public static String defaultValue = "";

	// where the book's resources come from (the readers take it from intent_epub_source_type)
	public static ResourceLoader resourceLoader = ResourceLoader.DEFAULT;
	/**
	 * Enum defaults from the library types; code that needs another source or render mode must
	 * assign them before they are read.
	 */
	public static RenderMode renderMode = RenderMode.BITMAP;

	// the reader screens BookLauncher starts; assigned at the program's start
	public static Class<?> pageReaderActivity;
	/**
	 * These reader Class fields, and pageReaderActivity above, have no default value and stay null
	 * until assigned.
	 */
	public static Class<?> scrollReaderActivity;
	public static Class<?> horizontalReaderActivity;
	public static Class<?> movieReaderActivity;
	public static Class<?> audioReaderActivity;

	/**
	 * Sets only appName; appFolder and the package path keep their own values.
	 */
	public static void setAppName(String name) {
		appName = name;
	}

	/**
	 * The folder that imported EPUB packages are kept in, below the external storage root (the
	 * form FileUtil.createStorageDirectory takes).
	 */
	public static String getEpubPackagePath(Context context) {
		// The path depends only on appFolder: the default gives "/CalrovioReader/epub", and an
		// appFolder of "Books" gives "/Books/epub". The context argument is not read.
		return "/" + appFolder + "/epub";
	}
}
