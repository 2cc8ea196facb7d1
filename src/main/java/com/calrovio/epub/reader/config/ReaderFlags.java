/*
 * Plain static fields, with no methods, that hold the state of the book being read. Each value
 * lasts for the whole process and only changes when some code assigns it. A field that is not
 * reassigned when another book opens still holds the previous book's value. Strings start empty
 * rather than null, so reading code can compare them without a null check.
 */
package com.calrovio.epub.reader.config;

/**
 * The reader's runtime state, shared by its screens, web views and listeners while a book is
 * open: what is going on now, not configuration.
 */
public class ReaderFlags {

	/**
	 * Every flag starts false.
	 */
	public static boolean active = false;
	public static boolean animationDisabled = false;
	public static boolean blocked = false;
	public static boolean busy = false;
	public static boolean capturing = false;
	public static boolean editMode = false;
	public static boolean enabled = false;
	public static boolean highlightViewActive = false;
	public static boolean isPreview = false;
	public static boolean isReadOnly = false;
	public static boolean linksDisabled = false;
	public static boolean loadMarkEnabled = false;
	public static boolean locked = false;
	public static boolean mediaRequested = false;
	public static boolean pageAnimationDisabled = false;
	public static boolean skipVideoFullscreen = false;
	public static boolean touchBlocked = false;
	public static boolean viewClicked = false;

	/**
	 * Every counter and index starts at zero.
	 */
	public static int direction = 0;
	// numbers the generated default stylesheet, so that a changed one is loaded again
	public static int cssVersion = 0;
	public static int fontIndex = 0;
	public static int highlightIndex = 0;
	public static int launchMode = 0;
	public static int orientation = 0;
	public static int screenOrientation = 0;
	public static int sortOrder = 0;
	public static int lastPage = 0;
	public static int fontType = 0;
	public static int reflowOption = 0;
	public static int serverPort = 0;
	public static int fixedPageCount = 0;
	public static int fixedValue = 0;
	public static int flagValue = 0;

	public static long lastTapTime = 0;
	public static long mediaRequestTime = 0;

	// the open book
	public static String bookId = "";
	public static String bookPath = "";
	public static String coverPath = "";
	public static String authorName = "";
	public static String bookFormat = "";
	public static String lastHref = "";
	public static String lastCfi = "";
	public static String lastTitle = "";
	public static String lastSpinePath = "";
	public static String lastSource = "";

	// the chosen font
	public static String fontLocale = "";
	public static String fontLabel = "";
	public static String fontPath = "";
	public static String fontRealLabel = "";
	public static String fontNcxStyle = "";

	// addresses the media server serves the book's parts under
	public static String urlScript = "";
	public static String urlStyle = "";
	public static String urlFont = "";
	public static String urlImage = "";
	/**
	 * The four SyncUrl fields and the four SyncedUrl fields are separate values and start empty.
	 */
	public static String firstSyncUrl = "";
	public static String secondSyncUrl = "";
	public static String thirdSyncUrl = "";
	public static String fourthSyncUrl = "";
	public static String firstSyncedUrl = "";
	public static String secondSyncedUrl = "";
	public static String thirdSyncedUrl = "";
	public static String fourthSyncedUrl = "";
}
