/*
 * Defines the file names and key strings under which the reader's settings are saved through
 * Android SharedPreferences. They fall into four groups, one per file: login, permission, device
 * and book settings. PreferenceStore extends this class so that its accessors can use the
 * constants without qualification, pairing each key with its group's file constant.
 */
package com.calrovio.epub.reader.database;

/**
 * Holds constants only. The string values, not the constant names, are what is written to disk, so
 * changing a value makes settings saved under the old string unreachable through the new key.
 */
public class BasePreferences {
	// 사용자 로그인 관련 정보를 Preference로 저장하기 위한 키값들
	public static final String PREFERENCE_FILE_NAME_FOR_USER_LOGIN = "login_info";
	/**
	 * PreferenceStore.setLoginId passes the value through DrmUtil.encryptText before storing it
	 * under this key, and setCompanyId does the same for the company key.
	 */
	public static final String PREFERENCE_KEY_FOR_USER_LOGIN_ID = "login_id";
	public static final String PREFERENCE_KEY_FOR_USER_LOGIN_ID_FOR_BOOK_OPEN = "login_for_book_open";
	public static final String PREFERENCE_KEY_FOR_USER_COMPANY_ID = "company_id";
	/**
	 * PreferenceStore stores an int under this key, read with a default of 0.
	 */
	public static final String PREFERENCE_KEY_FOR_USER_BOOKS = "calrovio_books";
	public static final String PREFERENCE_KEY_FOR_USER_APP_VERSION_CODE = "version_code";
	public static final String PREFERENCE_KEY_FOR_USER_APP_IS_FIRST_EXEC = "first_exec"; // 최초로 사용자가 애플리케이션을 처음으로 실행 했느냐 처리를 위해서


    // 접근 권한 필요 정보 저장을 위해서
	public static final String PREFERENCE_FILE_NAME_FOR_PERMISSION_INFO = "permission_info";
	public static final String PREFERENCE_KEY_FOR_AGREE_USING_USER_INFO = "agree_using_user_info";	// 사용자 정보 이용 동의


    // 기기 정보 저장을 위해서
    public static final String PREFERENCE_FILE_NAME_FOR_DEVICE_INFO = "device_info";
    public static final String PREFERENCE_KEY_FOR_NETWORK_DEVICE_ALIAS_NAME = "device_alias_name";

	// 도서(책) 열람 관련 설정 정보를 Preference로 저장하기 위한 키값들
    public static final String PREFERENCE_FILE_NAME_FOR_BOOK_SETTINGS = "book_setting_info";
    /**
     * PreferenceStore reads and writes every key from here down against the book_setting_info
     * file, and supplies each key's default at read time.
     */
    public static final String PREFERENCE_KEY_FOR_BOOK_BOOK_ROOM_KIND = "book_room_kind";
    public static final String PREFERENCE_KEY_FOR_BOOK_BOOK_LIST_KIND = "book_list_kind";
    public static final String PREFERENCE_KEY_FOR_BOOK_BOOK_SHELF_SORT_OPTION = "book_shelf_sort_opt";
    public static final String PREFERENCE_KEY_FOR_BOOK_BOOK_SHELF_SORT_ASC = "book_shelf_sort_asc";
    public static final String PREFERENCE_KEY_FOR_BOOK_IMPORT_FILE_SORT_OPTION = "import_file_sort_opt";
    public static final String PREFERENCE_KEY_FOR_BOOK_IMPORT_FILE_SORT_ASC = "import_file_sort_asc";
	public static final String PREFERENCE_KEY_FOR_BOOK_COLLECTION_SORT_OPTION = "collection_sort_opt";
    public static final String PREFERENCE_KEY_FOR_BOOK_COLLECTION_SORT_ASC = "collection_sort_asc";
    public static final String PREFERENCE_KEY_FOR_BOOK_CATALOG_ID = "catalog_id";
    public static final String PREFERENCE_KEY_FOR_BOOK_COLLECTION_ID = "collection_id";
	public static final String PREFERENCE_KEY_FOR_BOOK_LAST_IMPORT_FILE_PATH = "last_import_file_path";
	/**
	 * Each INITIAL key backs its plain partner. PreferenceStore reads the plain key, and when it
	 * is absent it uses the stored initial value, which in turn falls back to a hard-coded
	 * default.
	 */
	public static final String PREFERENCE_KEY_FOR_BOOK_INITIAL_BACKGROUND = "initial_book_background";
	public static final String PREFERENCE_KEY_FOR_BOOK_BOOK_BACKGROUND = "book_background";
	public static final String PREFERENCE_KEY_FOR_BOOK_INITIAL_PAGE_CONFIG = "initial_page_config";
	public static final String PREFERENCE_KEY_FOR_BOOK_PAGE_CONFIG = "page_config";
	public static final String PREFERENCE_KEY_FOR_BOOK_JP_FORCE_TO_VERTICAL_RTL_MODE = "jp_force_to_vertical_rtl";
	/**
	 * The stored string names a reflow page curl. PreferenceStore reads it with the initial
	 * page-turn-effect value as the default.
	 */
	public static final String PREFERENCE_KEY_FOR_BOOK_USING_PAGE_CURL = "using_reflow_page_curl";
	public static final String PREFERENCE_KEY_FOR_BOOK_INITIAL_PAGE_TURN_EFFECT = "initial_using_page_turn_effect";
	public static final String PREFERENCE_KEY_FOR_BOOK_USING_TAP_TO_TURN_PAGES = "using_tap_to_turn_pages";
	public static final String PREFERENCE_KEY_FOR_BOOK_USING_READ_ALOUD_TTS = "read_aloud_tts";
	public static final String PREFERENCE_KEY_FOR_BOOK_USER_INITIAL_FONT_SIZE = "user_initial_font_size_index";
	public static final String PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_FONT_SIZE = "user_default_font_size_index";
	/**
	 * The constant name and its stored string differ. PreferenceStore.setContinueBookId writes a
	 * book path under this key.
	 */
	public static final String PREFERENCE_KEY_FOR_BOOK_LAST_CLOSED_BOOK_PATH = "continue_book_id";
	public static final String PREFERENCE_KEY_FOR_BOOK_USER_INITIAL_LINE_HEIGHT = "user_initial_line_height";
	public static final String PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_LINE_HEIGHT = "user_default_line_height";
	public static final String PREFERENCE_KEY_FOR_BOOK_USER_DEFAULT_TEXT_ALIGN = "user_default_text_align";
	public static final String PREFERENCE_KEY_FOR_BOOK_LAST_HIGHLIGHT_COLOR = "last_used_highlight_color";
	public static final String PREFERENCE_KEY_FOR_BOOK_SCREEN_BRIGHT = "screen_bright";
	public static final String PREFERENCE_KEY_FOR_BOOK_EINK_MODE = "eink_mode";

	public static final String PREFERENCE_KEY_FOR_BOOK_SCREEN_ORIENTATION_LOCK = "screen_orientation_lock";
	public static final String PREFERENCE_KEY_FOR_BOOK_SEARCH_TEXT_POS = "search_text_pos";

	/**
	 * PreferenceStore only reads this key, defaulting to false.
	 */
	public static final String PREFERENCE_KEY_FOR_BOOK_TTS_READ_TEXT_IN_PAREN = "tts_read_text_in_paren";
	public static final String PREFERENCE_KEY_FOR_BOOK_TTS_PITCH = "tts_pitch";
	public static final String PREFERENCE_KEY_FOR_BOOK_TTS_RATE = "tts_rate";
	/**
	 * PreferenceStore reads the IP and lock-status authoring keys without offering setters for
	 * them. It has both getters and setters for the two book ID keys.
	 */
	public static final String PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_IP = "epub_authoring_ip";
	public static final String PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_BOOK_ID = "epub_authoring_book_id";
	public static final String PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_BOOK_ID_CHANGED = "epub_authoring_book_id_changed";
	public static final String PREFERENCE_KEY_FOR_BOOK_EPUB_AUTHORING_SERVER_LOCK_STATUS = "epub_authoring_server_lock_status";
	public static final String PREFERENCE_KEY_FOR_BOOK_TOC_LAST_BUTTON_CLICK = "toc_last_button_click";
}
