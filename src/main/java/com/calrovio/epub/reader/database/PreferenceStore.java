/*
 * Wraps Android SharedPreferences in static typed read and write helpers, plus a getter and setter
 * per setting keyed by the constants inherited from BasePreferences. Every helper first records
 * the caller's Context in a static field. getPreferences then opens the four known files into a
 * shared cache on first use and returns the one asked for. Writes go through a fresh Editor and
 * commit synchronously. Several setters also copy the new value into static AppConfig fields, and
 * many getters take their default from another stored setting or from a device query.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.constant.SortField;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;

import java.util.Hashtable;

/**
 * All members are static and there is no instance state. getPreferences and getEditor called
 * directly return null until some read or write helper has recorded a Context.
 */
public class PreferenceStore extends BasePreferences {
	/**
	 * Overwritten by every read and write helper with the latest caller's Context. Once the cache
	 * is filled, it serves only the null check in getPreferences.
	 */
	private static Context appContext = null;
	/**
	 * Maps each file name to its SharedPreferences. It is filled with all four files when empty
	 * and never cleared here, so later Contexts never reopen files.
	 */
	private static Hashtable<String, SharedPreferences> preferencesCache = new Hashtable<String, SharedPreferences>();

	/**
	 * Each read helper returns the stored value, or defValue when the key is absent. The file name
	 * must be one of the four cached names, because getPreferences returns null for any other name
	 * and the following get call then throws NullPointerException. SharedPreferences also throws
	 * ClassCastException if the key holds a value of another type.
	 */
	public static float readFloat(Context context, final String preferenceFileName, final String key, final float defValue) {
		appContext = context;
		SharedPreferences prefs = getPreferences(preferenceFileName);
		return prefs.getFloat(key, defValue);
	}

	public static int readInt(Context context, final String preferenceFileName, final String key, final int defValue) {
		appContext = context;
		SharedPreferences prefs = getPreferences(preferenceFileName);
        return prefs.getInt(key, defValue);
	}

	public static boolean readBoolean(Context context, final String preferenceFileName, final String key, final boolean defValue) {
		appContext = context;
		SharedPreferences prefs = getPreferences(preferenceFileName);
        return prefs.getBoolean(key, defValue);
	}

	/**
	 * This overload uses an empty string as the default, so a missing key and a stored empty
	 * string read the same.
	 */
	public static String readString(Context context, final String preferenceFileName, final String key) {
		appContext = context;
		SharedPreferences prefs = getPreferences(preferenceFileName);
		return prefs.getString(key, "");
	}

	public static String readString(Context context, final String preferenceFileName, final String key, final String defValue) {
		appContext = context;
		SharedPreferences prefs = getPreferences(preferenceFileName);
		return prefs.getString(key, defValue);
	}

	/**
	 * Each write helper applies one put through a new Editor and returns the result of commit().
	 * That result is true when the value was written to storage, and commit blocks the calling
	 * thread until then. The same file-name rule as for the readers applies, failing at the put
	 * call on a null Editor.
	 */
	public static boolean writeFloat(Context context, final String preferenceFileName, final String key, final float value) {
        appContext = context;
		SharedPreferences.Editor editor = getEditor(preferenceFileName);
		editor.putFloat(key, value);
		return editor.commit();
	}

	public static boolean writeInt(Context context, final String preferenceFileName, final String key, final int value) {
		appContext = context;
		SharedPreferences.Editor editor = getEditor(preferenceFileName);
		editor.putInt(key, value);
		return editor.commit();
	}

	public static boolean writeBoolean(Context context, final String preferenceFileName, final String key, final boolean value) {
		appContext = context;
		SharedPreferences.Editor editor = getEditor(preferenceFileName);
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean writeString(Context context, final String preferenceFileName, final String key, final String value) {
		appContext = context;
		SharedPreferences.Editor editor = getEditor(preferenceFileName);
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * Returns null when no Context has been recorded yet or the name is null. The first call that
	 * passes those checks opens all four files in private mode at once, so the requested file need
	 * not be the one that triggered loading. A name outside those four gets null from the lookup.
	 */
	public static SharedPreferences getPreferences(String preferenceFileName) {
		if(appContext == null || preferenceFileName == null) {
			return null;
		}

		// An empty map is the only trigger, and nothing in this class removes entries, so the
		// files are opened once.
		if(preferencesCache.size() == 0) {
			// 사용자 로그인 관련 정보
			preferencesCache.put(
					PREFERENCE_FILE_NAME_FOR_USER_LOGIN, 
					appContext.getSharedPreferences(PREFERENCE_FILE_NAME_FOR_USER_LOGIN,  Context.MODE_PRIVATE));
			// 도서(책) 열람 관련 설정 정보
			preferencesCache.put(
					PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, 
					appContext.getSharedPreferences(PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS,  Context.MODE_PRIVATE));
			// 디바이스 정보
			preferencesCache.put(
					PREFERENCE_FILE_NAME_FOR_DEVICE_INFO, 
					appContext.getSharedPreferences(PREFERENCE_FILE_NAME_FOR_DEVICE_INFO,  Context.MODE_PRIVATE));
			// 접근 권한 정보
			preferencesCache.put(
					PREFERENCE_FILE_NAME_FOR_PERMISSION_INFO,
					appContext.getSharedPreferences(PREFERENCE_FILE_NAME_FOR_PERMISSION_INFO, Context.MODE_PRIVATE));
		}
		return preferencesCache.get(preferenceFileName);
	}

	/**
	 * Returns a new Editor on each call, or null when getPreferences does. Its puts stay invisible
	 * to readers until commit.
	 */
	public static SharedPreferences.Editor getEditor(String preferenceFileName) {
		SharedPreferences preferences = getPreferences(preferenceFileName);
		return preferences == null ? null : preferences.edit();
	}

	public static String getLoginId(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_LOGIN_ID, "");
	}
	/**
	 * The stored string is the output of DrmUtil.encryptText, not the plain ID. Like every setter
	 * in this class, it drops the boolean returned by the write helper.
	 */
	public static void setLoginId(Context context, String loginId) {
		loginId = DrmUtil.encryptText(loginId);
		writeString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_LOGIN_ID, loginId);
	}
	public static String getCompanyId(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_COMPANY_ID, "");
	}
	public static void setCompanyId(Context context, String companyId) {
		companyId = DrmUtil.encryptText(companyId);
		writeString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_COMPANY_ID, companyId);
	}
	/**
	 * Stored as an int in the login file, with 0 returned when it was never set.
	 */
	public static int getUserBooks(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_BOOKS, 0);
	}
	public static void setUserBooks(Context context, int userBooks) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_BOOKS, userBooks);
	}
	public static int getVersionCode(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_APP_VERSION_CODE, 0);
	}
	public static void setVersionCode(Context context, int versionCode) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_APP_VERSION_CODE, versionCode);
	}
	/**
	 * Returns false when the key has never been written.
	 */
	public static boolean isFirstExec(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_APP_IS_FIRST_EXEC, false);
	}
	public static void setFirstExec(Context context, boolean isFirstExec) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_APP_IS_FIRST_EXEC, isFirstExec);
	}
	
	/**
	 * Stored as given, without the DrmUtil.encryptText step used for the login and company IDs.
	 */
	public static void setLoginForBookOpen(Context context, String loginForBookView) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_LOGIN_ID_FOR_BOOK_OPEN, loginForBookView);
	}
	public static String getLoginForBookOpen(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_USER_LOGIN_ID_FOR_BOOK_OPEN, "");
	}
	public static void setBookRoomKind(Context context, int kind) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_ROOM_KIND, kind);
	}
	/**
	 * Returns 1 when unset, as getBookListKind does for its key.
	 */
	public static int getBookRoomKind(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_ROOM_KIND, 1);
	}
	public static void setBookListKind(Context context, int kind) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_LIST_KIND, kind);
	}
	public static int getBookListKind(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_LIST_KIND, 1);
	}
	public static void setCatalogId(Context context, String catalogId) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_CATALOG_ID, catalogId);
	}
	public static String getCatalogId(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_CATALOG_ID, "");
	}
	public static void setCollectionId(Context context, String collectionId) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_COLLECTION_ID, collectionId);
	}
	public static String getCollectionId(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_COLLECTION_ID, "");
	}
	public static void setLastImportFilePath(Context context, String filePath) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_LAST_IMPORT_FILE_PATH, filePath);
	}
	/**
	 * Uses the two-argument readString, so a missing path comes back as an empty string.
	 */
	public static String getLastImportFilePath(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_LAST_IMPORT_FILE_PATH);
	}
	// ebook 전자책  Import 시에 정렬
	public static void setImportFileSortOpt(Context context, int sortField) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_IMPORT_FILE_SORT_OPTION, sortField);
	}
	/**
	 * The default is the ordinal of SortField.NAME, so reordering SortField's constants changes
	 * both this default and the meaning of ints already stored.
	 */
	public static int getImportFileSortOpt(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_IMPORT_FILE_SORT_OPTION, SortField.NAME.ordinal());
	}
	/**
	 * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
	 * unboxed for writeBoolean. The same holds for every Boolean setter below.
	 */
	public static void setImportFileSortAsc(Context context, Boolean isAsc) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_IMPORT_FILE_SORT_ASC, isAsc);
	}
	public static Boolean getImportFileSortAsc(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_IMPORT_FILE_SORT_ASC, true);
	}
	// 책장(서가) 에서 정렬
	public static void setBookShelfSortOpt(Context context, int sortField) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_SHELF_SORT_OPTION, sortField);
	}
	public static int getBookShelfSortOpt(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_SHELF_SORT_OPTION, 1);
	}
	public static void setBookShelfSortAsc(Context context, Boolean isAsc) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_SHELF_SORT_ASC, isAsc);
	}
	public static Boolean getBookShelfSortAsc(Context context) {
		// Unlike the import and collection sort flags, which default to true, this one defaults to
		// false when unset.
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_SHELF_SORT_ASC, false);
	}
	// 컬렉션에서 정렬
	public static void setCollectionSortOpt(Context context, int sortField) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_COLLECTION_SORT_OPTION, sortField);
	}
	public static int getCollectionSortOpt(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_COLLECTION_SORT_OPTION, 1);
	}
	public static void setCollectionSortAsc(Context context, Boolean isAsc) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_COLLECTION_SORT_ASC, isAsc);
	}
	public static Boolean getCollectionSortAsc(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_COLLECTION_SORT_ASC, true);
	}

	public static boolean isEinkMode(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EINK_MODE, false);
	}

	public static void setEinkMode(Context context, boolean isEinkMode) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EINK_MODE, isEinkMode);
	}

	/**
	 * Clamps the value into 1..100 before storing: 0 or -5 becomes 1, 150 becomes 100, and 40 is
	 * stored as is.
	 */
	public static void setScreenBright(Context context, int value) {
		if (value <= 0) {
			value = 1;
		}
		if (value > 100) {
			value = 100;
		}
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_SCREEN_BRIGHT, value);
	}

	/**
	 * The default argument runs DeviceUtils.getScreenBrightnessPercent on every call, even when a
	 * value is stored. The stored value, if any, is already within 1..100 from setScreenBright.
	 */
	public static int getScreenBright(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_SCREEN_BRIGHT,
				DeviceUtils.getScreenBrightnessPercent(context));
	} 
	
	public static void setBookBackground(Context context, int bookBackground) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_BACKGROUND, bookBackground);
	}
	
	/**
	 * Falls back to the initial background, which itself defaults to 3. With neither key set the
	 * result is 3; with only the initial key set to 5 it is 5. getInitialBookBackground is
	 * evaluated on every call.
	 */
	public static int getBookBackground(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_BOOK_BACKGROUND, getInitialBookBackground(context));
	}
	public static void setInitialBookBackground(Context context, int bookBackground) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_INITIAL_BACKGROUND, bookBackground);
	}
	public static int getInitialBookBackground(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_INITIAL_BACKGROUND, 3);
	}
	
	public static void setPageConfig(Context context, int pageConfig) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_PAGE_CONFIG, pageConfig);
	}
	
	/**
	 * Same chain as the background: the page config falls back to the initial page config, then to
	 * 2.
	 */
	public static int getPageConfig(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_PAGE_CONFIG, getInitialPageConfig(context));
	}
	
	public static void setInitialPageConfig(Context context, int pageConfig) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_INITIAL_PAGE_CONFIG, pageConfig);
	}
	public static int getInitialPageConfig(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_INITIAL_PAGE_CONFIG, 2);
	}
	
	/**
	 * Also copies the flag into AppConfig.pageTurnEffect so running reader code sees it without
	 * rereading. setInitialUsingPageTurnEffect writes the same field.
	 */
	public static void setUsingReflowPageCurl(Context context, Boolean pageTurnEffect) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USING_PAGE_CURL, pageTurnEffect);
		AppConfig.pageTurnEffect = pageTurnEffect;
	}
	/**
	 * When unset, this falls back to the initial page-turn flag, which defaults to true.
	 */
	public static Boolean getUsingReflowPageCurl(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USING_PAGE_CURL, getInitialUsingPageTurnEffect(context));
	}
	
	/**
	 * Because this also sets AppConfig.pageTurnEffect, changing only the initial value changes the
	 * live flag even if a separate page-curl value is stored.
	 */
	public static void setInitialUsingPageTurnEffect(Context context, Boolean pageTurnEffect) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_INITIAL_PAGE_TURN_EFFECT, pageTurnEffect);
		AppConfig.pageTurnEffect = pageTurnEffect;
	}
	public static Boolean getInitialUsingPageTurnEffect(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_INITIAL_PAGE_TURN_EFFECT, true);
	}

	/**
	 * Mirrors the flag into AppConfig.jpForceToVerticalRtl. The getter defaults to true when
	 * unset.
	 */
	public static void setJpForceToVerticalRtl(Context context, Boolean jpForceToVerticalRtl) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_JP_FORCE_TO_VERTICAL_RTL_MODE, jpForceToVerticalRtl);
		AppConfig.jpForceToVerticalRtl = jpForceToVerticalRtl;
	}
	public static Boolean getJpForceToVerticalRtl(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_JP_FORCE_TO_VERTICAL_RTL_MODE, true);
	}
	
	/**
	 * Mirrors into AppConfig.tapToTurnPages, and setReadAloudTts below mirrors into
	 * AppConfig.readAloudTts. Both getters default to true.
	 */
	public static void setUsingTapToTurnPages(Context context, Boolean tapToTurnPages) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USING_TAP_TO_TURN_PAGES, tapToTurnPages);
		AppConfig.tapToTurnPages = tapToTurnPages;
	}
	public static Boolean getUsingTapToTurnPages(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USING_TAP_TO_TURN_PAGES, true);
	}
	
	public static void setReadAloudTts(Context context, Boolean readAloudTts) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USING_READ_ALOUD_TTS, readAloudTts);
		AppConfig.readAloudTts = readAloudTts;
	}
	public static Boolean getReadAloudTts(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USING_READ_ALOUD_TTS, true);
	}

	/**
	 * There is no setter in this class, so the result is false unless other code writes this key.
	 */
	public static boolean getTtsReadTextInParen(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_TTS_READ_TEXT_IN_PAREN, false);
	}
	/**
	 * Pitch and rate are stored as floats without a range check, and both read back as 1.0f when
	 * unset.
	 */
	public static void setTtsPitch(Context context, float ttsPitch) {
		writeFloat(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_TTS_PITCH, ttsPitch);
	}
	public static float getTtsPitch(Context context) {
		return readFloat(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_TTS_PITCH, 1.0f);
	}
	public static void setTtsRate(Context context, float ttsRate) {
		writeFloat(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_TTS_RATE, ttsRate);
	}
	public static float getTtsRate(Context context) {
		return readFloat(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_TTS_RATE, 1.0f);
	}

	public static void setUserInitialFontSizeIndex(Context context, int userFontSizeIndex) {
		// Clamps the index into AppConfig2.fontSizes. With 5 sizes, -2 becomes 0 and 7 becomes
		// 4. The getter does not clamp, so a stored index stays in range only while fontSizes
		// keeps its length.
		if(userFontSizeIndex < 0) {
			userFontSizeIndex = 0;
		} else if(userFontSizeIndex >= AppConfig2.fontSizes.length) {
			userFontSizeIndex = AppConfig2.fontSizes.length - 1;
		}
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_INITIAL_FONT_SIZE, userFontSizeIndex);
		AppConfig.fontSizeIndex = userFontSizeIndex;
	}
	public static int getUserInitialFontSizeIndex(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_INITIAL_FONT_SIZE, AppConfig2.DEFAULT_FONT_SIZE_INDEX);
	}
	/**
	 * Clamps the same way as the initial setter. Both setters write AppConfig.fontSizeIndex, so
	 * whichever ran last decides the live index.
	 */
	public static void setUserDefaultFontSizeIndex(Context context, int userFontSizeIndex) {
		if(userFontSizeIndex < 0) {
			userFontSizeIndex = 0;
		} else if(userFontSizeIndex >= AppConfig2.fontSizes.length) {
			userFontSizeIndex = AppConfig2.fontSizes.length - 1;
		}
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_FONT_SIZE, userFontSizeIndex);
		AppConfig.fontSizeIndex = userFontSizeIndex;
	}
	public static int getUserDefaultFontSizeIndex(Context context) {
		// Falls back to the initial index, then to AppConfig2.DEFAULT_FONT_SIZE_INDEX.
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_FONT_SIZE, getUserInitialFontSizeIndex(context));
	}
	
	public static void setContinueBookId(Context context, String bookPath) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_LAST_CLOSED_BOOK_PATH, bookPath);
	}
	/**
	 * Returns an empty string when no path is stored.
	 */
	public static String getContinueBookId(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_LAST_CLOSED_BOOK_PATH);
	}
	/**
	 * Both line-height setters write AppConfig.lineHeight, so the live value reflects the latest
	 * call to either one.
	 */
	public static void setUserInitialLineHeight(Context context, int lineHeight) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_INITIAL_LINE_HEIGHT, lineHeight);
		AppConfig.lineHeight = lineHeight;
	}
	public static int getUserInitialLineHeight(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_INITIAL_LINE_HEIGHT, 1);
	}
	public static void setUserDefaultLineHeight(Context context, int lineHeight) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_LINE_HEIGHT, lineHeight);
		AppConfig.lineHeight = lineHeight;
	}
	/**
	 * Falls back to the initial line height, which defaults to 1.
	 */
	public static int getUserDefaultLineHeight(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_LINE_HEIGHT, getUserInitialLineHeight(context));
	}
	/**
	 * Mirrors into AppConfig.textAlign. The getter returns 1 when unset.
	 */
	public static void setUserDefaultTextAlign(Context context, int textAlign) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_TEXT_ALIGN, textAlign);
		AppConfig.textAlign = textAlign;
	}
	public static int getUserDefaultTextAlign(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_TEXT_ALIGN, 1);
	}

	public static void setLastUsedHighlightColor(Context context, int lastUsedHighlightColor) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_LAST_HIGHLIGHT_COLOR, lastUsedHighlightColor);
	}
	public static int getLastUsedHighlightColor(Context context) {
		// Returns 0 when no highlight color has been stored.
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_LAST_HIGHLIGHT_COLOR, 0);
	}

	// 화면 방향 고정
	public static void setScreenOrientationLock(Context context, int orientation) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_SCREEN_ORIENTATION_LOCK, orientation);
	}
	public static int getScreenOrientationLock(Context context) {
		// Returns -1 when no lock has been stored.
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_SCREEN_ORIENTATION_LOCK, -1);
	}

	public static void setSearchTextPos(Context context, int searchPos) {
		writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_SEARCH_TEXT_POS, searchPos);
	}
	public static int getSearchTextPos(Context context) {
		// Returns -1 when no position has been stored.
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_SEARCH_TEXT_POS, -1);
	}

	// EPUB 저작(authoring) 관련 정보
	public static String getEpubAuthoringIp(Context context) {
		// This class has a getter only for this key, and it returns an empty string when the key
		// is unset.
		return readString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_IP);
	}
	public static String getEpubAuthoringBookId(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_BOOK_ID);
	}
	public static void setEpubAuthoringBookId(Context context, String bookId) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_BOOK_ID, bookId);
	}
	public static String getEpubAuthoringBookIdChanged(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_BOOK_ID_CHANGED);
	}
	public static void setEpubAuthoringBookIdChanged(Context context, String bookId) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_BOOK_ID_CHANGED, bookId);
	}
	/**
	 * Returns 1 when unset, and this class offers no matching setter.
	 */
	public static int getEpubAuthoringServerLockStatus(Context context) {
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_SERVER_LOCK_STATUS, 1);
	}

	// 목차 마지막 버튼 클릭
	public static void setTocLastButtonClick(Context context, int clickCount) { writeInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_TOC_LAST_BUTTON_CLICK, clickCount); }
	public static int getTocLastButtonClick(Context context) {
		// Returns 1 when unset.
		return readInt(context, PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS, PREFERENCE_KEY_FOR_BOOK_TOC_LAST_BUTTON_CLICK, 1);
	}

	/**
	 * The only setting here stored in the permission file. It reads false until a value is
	 * written.
	 */
	public static void setAgreeUsingUserInfo(Context context, Boolean agree) {
		writeBoolean(context, PREFERENCE_FILE_NAME_FOR_PERMISSION_INFO, PREFERENCE_KEY_FOR_AGREE_USING_USER_INFO, agree);
	}
	public static Boolean getAgreeUsingUserInfo(Context context) {
		return readBoolean(context, PREFERENCE_FILE_NAME_FOR_PERMISSION_INFO, PREFERENCE_KEY_FOR_AGREE_USING_USER_INFO, false);
	}

	/**
	 * Both the setter and getDeviceAliasName use the login file, so moving either one to another
	 * file would cut it off from values already saved.
	 */
	public static void setDeviceAliasName(Context context, String aliasName) {
		writeString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_NETWORK_DEVICE_ALIAS_NAME, aliasName);
	}
	public static String getDeviceAliasName(Context context) {
		return readString(context, PREFERENCE_FILE_NAME_FOR_USER_LOGIN, PREFERENCE_KEY_FOR_NETWORK_DEVICE_ALIAS_NAME, "");
	}
}
