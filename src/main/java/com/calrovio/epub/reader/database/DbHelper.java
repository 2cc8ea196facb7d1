/*
 * Owns the reader's SQLite database: it creates every table when the file is new, brings an older
 * file up to the current schema, and seeds default OPDS catalogs and font families. Callers share
 * one helper through getInstance, which returns the writable database; opening it is what makes
 * the framework run onCreate for a new file or onUpgrade for a lower stored version. onUpgrade
 * repeats most of its steps on every upgrade and relies on them being repeatable: CREATE TABLE IF
 * NOT EXISTS, column probes through hasColumn, and count-before-insert seeding. Only its last two
 * blocks are gated on oldVersion. Tables holding per-layout page data gain an EPUB_FORMAT key
 * column through migrateTable's copy-and-rename. dropDatabase discards the helper and the file, so
 * the next getInstance starts again from onCreate.
 */
package com.calrovio.epub.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.UUID;

/**
 * As a SQLiteOpenHelper subclass, onCreate and onUpgrade are called by the framework inside its
 * own transaction the first time getWritableDatabase opens the file. The new version number is
 * only recorded if that call returns normally, so an exception escaping either method leaves the
 * file at its previous version, to be retried on the next open.
 */
public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Schema version handed to the helper. When it is higher than the version stored in the file,
	 * opening the file calls onUpgrade with the stored value as oldVersion, which the oldVersion <
	 * 12 and oldVersion < 13 blocks compare against. Raising it is therefore the step that makes a
	 * new upgrade block run on existing installs.
	 */
	private static int databaseVersion = 13;
	/**
	 * Single helper shared by getInstance and dropDatabase. Both are static synchronized, so
	 * creating, closing and clearing it are serialised on the class lock.
	 */
	private static DbHelper instance = null;

	/**
	 * Every helper opens the same fixed file name. A null cursor factory means the default cursor
	 * type is used for all queries.
	 */
	public DbHelper(Context context) {
		super(context, "calrovio_epub_reader.db", null, databaseVersion);
	}

	/** 데이터 베이스를 초기화 합니다. */
	public static synchronized SQLiteDatabase getInstance(Context context) {
		// The helper is created lazily with the application context rather than the caller's, so
		// the shared instance never keeps a short-lived Activity or Service alive.
		if (instance == null) {
			instance = new DbHelper(context.getApplicationContext());
		}
		// The helper caches its open database, so repeated calls return the same connection. Only
		// the first call, or the first after dropDatabase, runs onCreate or onUpgrade, and that
		// cost lands on whichever thread calls first.
		return instance.getWritableDatabase();
	}

	/**
	 * Builds the full current schema in one pass and then seeds catalogs and fonts. Most
	 * page-position tables (spine, TOC, bookmark pages, pen pages, tags) carry the screen
	 * orientation, page spread, font size, line height, font type, text align and epub format in
	 * their primary key, so each display layout keeps its own computed pages for the same book.
	 * New columns added here must also be added to onUpgrade, or existing installs will not have
	 * them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 도서 구매 목록
		db.execSQL(" CREATE TABLE [BOOK_BUY_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "    
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [BOOK_INDEX]					INTEGER NOT NULL, "
				+ " [GUBN]							TEXT DEFAULT '', "
				+ " [TITLE]							TEXT DEFAULT '', "
				+ " [AUTHOR]						TEXT DEFAULT '', "
				+ " [PUBLISHER]						TEXT DEFAULT '', "
				+ " [BOOKPATH]						TEXT DEFAULT '', "
				+ " [BOOKTHUMBPATH]					TEXT DEFAULT '', "
				+ " [BOOKSIZE]						INTEGER DEFAULT 0, "
				+ " [INSERT_DATE]					TEXT DEFAULT '', "
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " [COL_6]							TEXT DEFAULT '', "
				+ " [COL_7]							TEXT DEFAULT '', "
				+ " [COL_8]							TEXT DEFAULT '', "
				+ " [COL_9]							TEXT DEFAULT '', "
				+ " [COL_10]						TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [BOOK_INDEX]) "
				+ " ); " );
		// 도서 목록
		db.execSQL(" CREATE TABLE [BOOK_LIST] ( "
			 	+ " [COMPANY_ID]					TEXT NOT NULL, "   	 // 회사 id
				+ " [LOGIN_ID]						TEXT NOT NULL, " 		 // login id
				+ " [BOOK_ID]						TEXT NOT NULL, "		 // book id
				+ " [STORE_YN]						TEXT DEFAULT 'N', " 	 // 쇼핑몰 구매 여부
				+ " [AUTHORING_YN]					TEXT DEFAULT 'N', " 	 // 단말 저작 도서 여부
				+ " [EPUB_DIR]						TEXT, " 				 // epub directory
				+ " [EPUB_FILE_NAME]				TEXT, "					 // epub file name
				+ " [EPUB_IMPORT_FILE_NAME]			TEXT, "					 // epub import file name
				+ " [OPF_DIR]						TEXT, " 				 // opf directory
				+ " [OPF_NAME]						TEXT, " 				 // opf name
				+ " [TOC_NAME]						TEXT, " 				 // ncx name
				+ " [TITLE]							TEXT, " 				 // 전자책 제목
				+ " [IDENTIFIER_ISBN]				TEXT, " 				 // identifier ISBN
				+ " [SUBJECT]						TEXT, " 				 // 전자책 주제
				+ " [CREATOR]						TEXT, " 				 // 전자책 저자
				+ " [CONTRIBUTOR]					TEXT, " 				 // 전자책 역자
				+ " [PUBLISHER]						TEXT, " 				 // 전자책 출판사
				+ " [LANGUAGE]						TEXT, " 				 // 전자책 언어
				+ " [DRM_ID]						TEXT, " 				 // DRM도서 식별 id
				+ " [DRM_VERSION]					TEXT, " 			     // DRM도서 버전
				+ " [COVER_CONTENT]					TEXT, "		 			 // 실제 페이지에 display 되어질 cover contents
				+ " [COVER_IMG]						TEXT, " 				 // 실제 페이지에 display 되어질 cover img
				+ " [READ_DATE]						TEXT, "				 	 // 전자책이 마지막으로 읽힌 날짜
				+ " [NOW_PAGE]						INTEGER DEFAULT 0, "	 // 현재 page
				+ " [NOW_TOTAL_PAGE]				INTEGER DEFAULT 0, "     // 현재 total page
				+ " [NOW_EPUB_FORMAT]				INTEGER DEFAULT 1, "	 // 현재 epub type
				+ " [NOW_SCREEN_ORIENTATION]		INTEGER DEFAULT 1, "	 // 현재 screen orientation
				+ " [NOW_PAGE_SPREAD]				INTEGER DEFAULT 1, "	 // 현재 page spread
				+ " [NOW_SPINE_INDEX]				INTEGER DEFAULT 0, "	 // 현재 spine index
				+ " [NOW_SPINE_PAGE]				INTEGER DEFAULT 1, "	 // 현재 spine page
				+ " [NOW_FONT_SIZE]					INTEGER	DEFAULT 1, "	 // HTML_FONT_SIZE
				+ " [NOW_LINE_HEIGHT]				INTEGER	DEFAULT 1, "	 // HTML_LINE_HEIGHT
				+ " [NOW_FONT_TYPE]					INTEGER	DEFAULT 1, "	 // HTML_FONT_FAMILY
				+ " [NOW_TEXT_ALIGN]				INTEGER	DEFAULT 1, "	 // HTML_TEXT_ALIGN
				+ " [ANCHORNODE_ID]					TEXT, "
				+ " [ANCHOROFFSET_VALUE]			INTEGER DEFAULT -1, "
				+ " [FOCUSNODE_ID]					TEXT, "
				+ " [FOCUSOFFSET_VALUE]				INTEGER DEFAULT -1, "
				+ " [UPDATE_DATE]					TEXT DEFAULT '', "
				+ " [SEND_YN]						TEXT DEFAULT 'N', "
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID]) "
				+ " ); " );
		
		// 사용자 외부 epub 파일 리스트
		db.execSQL(" CREATE TABLE IF NOT EXISTS [EXTERNAL_BOOK_FILE_LIST] ( "
				+ " [ITEM_SEL_CHK]		INTEGER , " 			 // Booklist Action Mode Selected Item
				+ " [DEPTH]				INTEGER , "              // directory depth
				+ " [ROOT_DIR]			INTEGER , "  			 // root_depth
				+ " [IS_DIRECTORY]		INTEGER , " 			 // directory 여부
				+ " [FILE_PATH]			TEXT	, " 			 // epub 파일 path
				+ " [FILE_NAME]			TEXT	, " 			 // epub 파일 제목
				+ " [BOOK_ID]			TEXT	, " 			 // 변환된 BOOK_ID
				+ " [FILE_SIZE]			TEXT	, " 			 // 파일 크기
				+ " [FILE_DATE]			TEXT	, " 			 // 파일 수정일
				+ " [FILE_TYPE]			INTEGER , " 			 // epub 파일 유형
				+ " [FILE_ENCODING]		INTEGER , " 			 // epub 파일 인코딩				
				+ " [ALREADY_IMPORTED]	INTEGER , " 			 // epub 가져오기 여부
				+ " [CAN_READ]			INTEGER , " 		 	 // epub 열람가능 여부
				+ " [COL_1]				TEXT DEFAULT '', " 	
				+ " [COL_2]				TEXT DEFAULT '', " 	
				+ " [COL_3]				TEXT DEFAULT '' " 	
	 			+ "  ); " );
		
		// SPINE
		db.execSQL(" CREATE TABLE [SPINE_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, " 
				+ " [LOGIN_ID]						TEXT NOT NULL, " 
				+ " [BOOK_ID]						TEXT NOT NULL, " 
				+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
				+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
				+ " [FONT_SIZE]						INTEGER	NOT NULL, "
				+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
				+ " [FONT_TYPE]						INTEGER	NOT NULL, "
				+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
				+ " [EPUB_FORMAT]					INTEGER, "
				+ " [SPINE_INDEX]					INTEGER NOT NULL, "
				+ " [OPF_DIR]						TEXT, "
				+ " [HREF]							TEXT, "
				+ " [TOTAL_PAGE]					INTEGER DEFAULT 0, " 
				+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
				+ " [COMPLETE_YN] 					TEXT DEFAULT 'N', " 
				+ " [COL_1]							TEXT DEFAULT '', " 
				+ " [COL_2]							TEXT DEFAULT '', " 
				+ " [COL_3]							TEXT DEFAULT '', " 
				+ " [COL_4]							TEXT DEFAULT '', " 
				+ " [COL_5]							TEXT DEFAULT '', " 
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [SPINE_INDEX]) "
				+ " ); " );
		
		// SMIL
		db.execSQL(" CREATE TABLE [SMIL_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SMIL_INDEX]					INTEGER NOT NULL, "
				+ " [TAG_NAME]						TEXT, "     
				+ " [SPINE_INDEX]					INTEGER, "
				+ " [FRAGMENT_ID]					TEXT, "     
				+ " [CLIP_BEGIN]					INTEGER, "
				+ " [CLIP_END]						INTEGER, "
				+ " [MEDIA_SRC]						TEXT, "     
				+ " [EPUB_TYPE]						TEXT, "     
				+ " [DEPTH]							INTEGER, " 
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SMIL_INDEX]) "
				+ " ); " );
		
		// TOC(ANCHOR)
		db.execSQL(" CREATE TABLE [TOC_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
				+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
				+ " [FONT_SIZE]						INTEGER	NOT NULL, "
				+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
				+ " [FONT_TYPE]						INTEGER	NOT NULL, "
				+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
				+ " [EPUB_FORMAT]					INTEGER, "
				+ " [TOC_INDEX]						INTEGER	NOT NULL, "
				+ " [SPINE_INDEX]					INTEGER DEFAULT -1, "
				+ " [TEXT]							TEXT, "
				+ " [SRC]							TEXT, "
				+ " [HREF]							TEXT, "
				+ " [FRAGMENT_ID]					TEXT, "
				+ " [PLAY_ORDER]					INTEGER DEFAULT 0, "
				+ " [DEPTH]							INTEGER DEFAULT 0, "
				+ " [PAGE]							INTEGER DEFAULT 0, "
				+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
				+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
				+ " [COL_1]							TEXT DEFAULT '', " 
				+ " [COL_2]							TEXT DEFAULT '', " 
				+ " [COL_3]							TEXT DEFAULT '', " 
				+ " [COL_4]							TEXT DEFAULT '', " 
				+ " [COL_5]							TEXT DEFAULT '', " 
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [TOC_INDEX]) "
				+ " ); " );
		
		// BOOKMARK
		db.execSQL(" CREATE TABLE [BOOKMARK_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SPINE_INDEX]					INTEGER NOT NULL, "
				+ " [BOOKMARK_DATE]					TEXT	NOT NULL, "
				+ " [TOC_TEXT]						TEXT, "
				+ " [BOOKMARK_TEXT]					TEXT, "
				+ " [ANCHORNODE_ID]					TEXT, "     
				+ " [ANCHOROFFSET_VALUE]			INTEGER, "
				+ " [FOCUSNODE_ID]					TEXT, "     
				+ " [FOCUSOFFSET_VALUE]				INTEGER, "
				+ " [UPDATE_DATE]					TEXT DEFAULT '', "
				+ " [DELETE_YN]						TEXT DEFAULT 'N', "
				+ " [SEND_YN]						TEXT DEFAULT 'N', "
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [BOOKMARK_DATE]) "
				
				+ " ); " );
		
		// The key repeats BOOKMARK_LIST's spine index and bookmark date and adds the seven layout
		// columns. As a result, rows with the same bookmark date and spine index can each hold a
		// different PAGE and DISTANCE_PAGE per layout.
		db.execSQL(" CREATE TABLE [BOOKMARK_PAGE_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
				+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
				+ " [FONT_SIZE]						INTEGER	NOT NULL, "
				+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
				+ " [FONT_TYPE]						INTEGER	NOT NULL, "
				+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
				+ " [EPUB_FORMAT]					INTEGER, "
				+ " [SPINE_INDEX]					INTEGER NOT NULL, "
				+ " [BOOKMARK_DATE]					TEXT	NOT NULL, "
				+ " [PAGE]							INTEGER DEFAULT 0, "
				+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
				+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [SPINE_INDEX], [BOOKMARK_DATE]) "
				+ " ); " );
		
		// PEN
		db.execSQL(" CREATE TABLE [PEN_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SPINE_INDEX]					INTEGER NOT NULL, "
				+ " [PEN_DATE]						TEXT	NOT NULL, "
				+ " [TOC_TEXT]						TEXT, "
				+ " [SELECTION_TEXT]				TEXT, "
				+ " [MEMO_TEXT]						TEXT, "
				+ " [MEMO_DATE]						TEXT, "
				+ " [ANCHORNODE_ID]					TEXT, "         
				+ " [ANCHOROFFSET_VALUE]			INTEGER, "
				+ " [FOCUSNODE_ID]					TEXT, "         
				+ " [FOCUSOFFSET_VALUE]				INTEGER, "
				+ " [UPDATE_DATE]					TEXT DEFAULT '', "
				+ " [DELETE_YN]						TEXT DEFAULT 'N', "
				+ " [SEND_YN]						TEXT DEFAULT 'N', "
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [PEN_DATE]) "
				+ " ); " );
		
		// Same layout-keyed pattern as BOOKMARK_PAGE_LIST, keyed on PEN_DATE. It also stores
		// END_PAGE, so one highlight can span a start page and an end page for each layout.
		db.execSQL(" CREATE TABLE [PEN_PAGE_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
				+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
				+ " [FONT_SIZE]						INTEGER	NOT NULL, "
				+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
				+ " [FONT_TYPE]						INTEGER	NOT NULL, "
				+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
				+ " [EPUB_FORMAT]					INTEGER, "
				+ " [SPINE_INDEX]					INTEGER NOT NULL, "
				+ " [PEN_DATE]						TEXT	NOT NULL, "
				+ " [PAGE]							INTEGER DEFAULT 0, "
				+ " [END_PAGE]						INTEGER DEFAULT 0, "
				+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
				+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [SPINE_INDEX], [PEN_DATE]) "
				+ " ); " );
		
		// SEARCH
		db.execSQL(" CREATE TABLE [SEARCH_TEXT_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
				+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
				+ " [FONT_SIZE]						INTEGER	NOT NULL, "
				+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
				+ " [FONT_TYPE]						INTEGER	NOT NULL, "
				+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
				+ " [SEARCH_TEXT]					TEXT DEFAULT '',  "        // query
				+ " [TOC_TEXT]						TEXT DEFAULT '',  "        // TOC TEXT
				
				+ " [SPINE_INDEX]					INTEGER DEFAULT -1, "        // SPINE_INDEX
				+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "         // DISTANCE_PAGE
				+ " [PAGE]							INTEGER DEFAULT 0, "         // 실제 페이지 위치
				+ " [TOP_VALUE]						INTEGER DEFAULT 0, "         // 실제 페이지 위치 TOP 값
				+ " [LEFT_VALUE]					INTEGER DEFAULT 0, "         // 실제 페이지 위치 LEFT 값
				
				+ " [START_NODE_ID]					TEXT DEFAULT '',  "        // 검색 시작 위치 tag ID
				+ " [START_OFFSET]					INTEGER DEFAULT 0, "         // 검색 시작 위치 offset
				+ " [END_NODE_ID]					TEXT DEFAULT '',  "          // 검색 끝 위치 tag ID
				+ " [END_OFFSET]					INTEGER DEFAULT 0, "         // 검색 끝 위치 offset
				+ " [FULL_TEXT_IN_RANGE]			TEXT DEFAULT '',  "        // 검색된 TEXT
				+ " [SPAN_START]					INTEGER DEFAULT 0, "         // TEXT 시작 위치 Start offset
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '' "
				+ " ); " );
		
		// 사용자 개별 collection 리스트
		db.execSQL(" CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_LIST] ( "
				+ " [COLLECTION_ID]			TEXT NOT NULL, " 		// uuid
				+ " [COLLECTION_NAME]		TEXT NOT NULL, " 		// 리스트에 보여질 이름
				+ " [DEFAULT_YN]			TEXT DEFAULT 'N', "     // 디폴트 컬랙션 여부
				+ " [PRIORITY_LEVEL]		INTEGER DEFAULT 0, "    // 리스트에 보여 질때의 우선순위
				+ " [USER_SEQ]				INTEGER, " 				// 사용자 seq
				+ " [CREATION_DATE]			TEXT DEFAULT '', "		// 리스트 등록일
				+ " [COL_1]					TEXT DEFAULT '', "
				+ " [COL_2]					TEXT DEFAULT '', "
				+ " [COL_3]					TEXT DEFAULT '', "
				+ " [COL_4]					TEXT DEFAULT '', "
				+ " [COL_5]					TEXT DEFAULT '', "
				+ " [COL_6]					TEXT DEFAULT '', "
				+ " [COL_7]					TEXT DEFAULT '', "
				+ " [COL_8]					TEXT DEFAULT '', "
				+ " [COL_9]					TEXT DEFAULT '', "
				+ " [COL_10]				TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COLLECTION_ID], [USER_SEQ]) "
				+ " ); " );
		
		// 사용자 collection 별 도서 리스트
		db.execSQL(" CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_REF_LIST] ( "
				+ " [REF_ID]					TEXT NOT NULL, " 		// uuid
				+ " [COLLECTION_ID]				TEXT NOT NULL, " 		// uuid
				+ " [BOOK_ID] 					TEXT NOT NULL, "  		// BOOK_ID
				+ " [REF_DATE]					TEXT DEFAULT '', "	 	// 등록 일시		
				+ " [COL_1]						TEXT DEFAULT '', "
				+ " [COL_2]						TEXT DEFAULT '', "
				+ " [COL_3]						TEXT DEFAULT '', "
				+ " [COL_4]						TEXT DEFAULT '', "
				+ " [COL_5]						TEXT DEFAULT '', "
				+ " [COL_6]						TEXT DEFAULT '', "
				+ " [COL_7]						TEXT DEFAULT '', "
				+ " [COL_8]						TEXT DEFAULT '', "
				+ " [COL_9]						TEXT DEFAULT '', "
				+ " [COL_10]					TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([REF_ID]) "
				+ " ); " );
		
		//tag
		db.execSQL(" CREATE TABLE IF NOT EXISTS [TAG_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SPINE_INDEX]					INTEGER NOT NULL, "
				+ " [TAG_DATE]						TEXT	NOT NULL, "
				+ " [TOC_TEXT]						TEXT, "
				+ " [ANCHORNODE_ID]					TEXT, "         
				+ " [ANCHOROFFSET_VALUE]			INTEGER, "
				+ " [FOCUSNODE_ID]					TEXT, "         
				+ " [FOCUSOFFSET_VALUE]				INTEGER, "
				+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
				+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
				+ " [FONT_SIZE]						INTEGER	NOT NULL, "
				+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
				+ " [FONT_TYPE]						INTEGER	NOT NULL, "
				+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
				+ " [EPUB_FORMAT]					INTEGER, "
				+ " [TAG_TYPE]						INTEGER, "
				+ " [IMG_SRC]						TEXT, "
				+ " [IMG_ALT]						TEXT, "
				+ " [TABLE_HTML]					TEXT, "
				+ " [TABLE_CAPTION]					TEXT, "
				+ " [TABLE_URL]						TEXT, "
				+ " [TABLE_HEADER_HORI]				TEXT, "
				+ " [TABLE_HEADER_VERT]				TEXT, "
				+ " [HTML_HEAD]						TEXT, "
				+ " [UPDATE_DATE]					TEXT DEFAULT '', "
				+ " [DELETE_YN]						TEXT DEFAULT 'N', "
				+ " [SEND_YN]						TEXT DEFAULT 'N', "
				+ " [PAGE]							INTEGER DEFAULT 0, "
				+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
				+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " [COL_6]							TEXT DEFAULT '', "
				+ " [COL_7]							TEXT DEFAULT '', "
				+ " [COL_8]							TEXT DEFAULT '', "
				+ " [COL_9]							TEXT DEFAULT '', "
				+ " [COL_10]						TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [ANCHORNODE_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT]) "
				+ " ); " );
		
		//drm
		db.execSQL(" CREATE TABLE IF NOT EXISTS [ENCRYPTION_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [ALGORITHM]						TEXT NOT NULL, "
				+ " [URI]							TEXT NOT NULL, "
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [ALGORITHM], [URI]) "
				+ " ); " );
		
		// OPDS
		// 사용자 opds catalog 리스트
		db.execSQL(" CREATE TABLE IF NOT EXISTS [OPDS_CATALOG_LIST] ( "
					 + " [CATALOG_ID]			TEXT NOT NULL, " 		// uuid
					 + " [CATALOG_NAME]			TEXT NOT NULL, " 		// 리스트에 보여질 이름
					 + " [CATALOG_URL]			TEXT NOT NULL, " 		// 카탈로그 URL
					 + " [DEFAULT_YN]			TEXT DEFAULT 'N', " 	// 디폴트 카탈로그 여부
					 + " [PRIORITY_LEVEL]		INTEGER DEFAULT 0, " 	// 리스트에 보여 질때의 우선순위
					 + " [USER_SEQ]				INTEGER, " 				// 사용자 seq
					 + " [ADDED_DATE]			TEXT DEFAULT '', " 		// 리스트 등록일
					 + " [COL_1]				TEXT DEFAULT '', "
					 + " [COL_2]				TEXT DEFAULT '', "
					 + " [COL_3]				TEXT DEFAULT '', "
					 + " [COL_4]				TEXT DEFAULT '', "
					 + " [COL_5]				TEXT DEFAULT '', "
					 + " [COL_6]				TEXT DEFAULT '', "
					 + " [COL_7]				TEXT DEFAULT '', "
					 + " [COL_8]				TEXT DEFAULT '', "
					 + " [COL_9]				TEXT DEFAULT '', "
					 + " [COL_10]				TEXT DEFAULT '', "
					 + " CONSTRAINT [] PRIMARY KEY ([CATALOG_ID], [USER_SEQ]) "
					 + " ); " );
		
		// Must follow the OPDS_CATALOG_LIST creation, because insertCatalog counts and inserts
		// rows in that table. On a fresh file every count is zero, so all default catalogs are
		// inserted.
		insertDefaultCatalogs(db);
		
		//Font-Family
		db.execSQL(" CREATE TABLE IF NOT EXISTS [FONT_FAMILY_LIST] ( "
				+ " [FONT_ID]				INTEGER NOT NULL, "
				+ " [FONT_NAME]				TEXT NOT NULL, "
				+ " [DISPLAY_NAME]			TEXT NOT NULL, "
				+ " [ZIP_FILE_NAME]			TEXT DEFAULT '', "
				+ " [FALLBACKS]				TEXT DEFAULT '', "
				+ " [NORMAL_URI]			TEXT DEFAULT '', "
				+ " [NORMAL_HASH]			INTEGER DEFAULT 0, "
				+ " [BOLD_URI]				TEXT DEFAULT '', "
				+ " [BOLD_HASH]				INTEGER DEFAULT 0, "
				+ " [ITALIC_URI]			TEXT DEFAULT '', "
				+ " [ITALIC_HASH]			INTEGER DEFAULT 0, "
				+ " [BOLD_ITALIC_URI]		TEXT DEFAULT '', "
				+ " [BOLD_ITALIC_HASH]		INTEGER DEFAULT 0, "
				+ " [SOURCE_TYPE]			INTEGER DEFAULT 0, "
				+ " [COL_1]					TEXT DEFAULT '', "
				+ " [COL_2]					TEXT DEFAULT '', "
				+ " [COL_3]					TEXT DEFAULT '', "
				+ " [COL_4]					TEXT DEFAULT '', "
				+ " [COL_5]					TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([FONT_ID], [FONT_NAME], [DISPLAY_NAME]) "
				+ " ); " );
		
		// Runs after FONT_FAMILY_LIST exists. Unlike onUpgrade, onCreate never calls
		// deleteFontRange, so a fresh install keeps every family that insertDefaultFonts adds.
		insertDefaultFonts(db);
	}

	/**
	 * Called for any upgrade, from any older version to databaseVersion. Everything before the
	 * oldVersion checks runs every time, so each step must be harmless when its change is already
	 * present. The four table-creating statements use IF NOT EXISTS for that reason. The order
	 * matters: the EPUB_FORMAT migrations read BOOK_LIST.NOW_EPUB_FORMAT, and the font blocks at
	 * the end depend on the table they create.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// 사용자 collection 리스트
		db.execSQL(" CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_LIST] ( "
			+ " [COLLECTION_ID]			TEXT NOT NULL, " 			  // uuid
			+ " [COLLECTION_NAME]		TEXT NOT NULL, " 			  // 리스트에 보여질 이름
			+ " [DEFAULT_YN]			TEXT DEFAULT 'N', "  		  // 디폴트 컬랙션 여부
			+ " [PRIORITY_LEVEL]		INTEGER DEFAULT 0, "  		  // 리스트에 보여 질때의 우선순위
			+ " [USER_SEQ]				INTEGER, " 					  // 사용자 seq
			+ " [CREATION_DATE]			TEXT DEFAULT '', "	  		  // 리스트 등록일
			+ " [COL_1]					TEXT DEFAULT '', "
			+ " [COL_2]					TEXT DEFAULT '', "
			+ " [COL_3]					TEXT DEFAULT '', "
			+ " [COL_4]					TEXT DEFAULT '', "
			+ " [COL_5]					TEXT DEFAULT '', "
			+ " [COL_6]					TEXT DEFAULT '', "
			+ " [COL_7]					TEXT DEFAULT '', "
			+ " [COL_8]					TEXT DEFAULT '', "
			+ " [COL_9]					TEXT DEFAULT '', "
			+ " [COL_10]				TEXT DEFAULT '', "
			+ " CONSTRAINT [] PRIMARY KEY ([COLLECTION_ID], [USER_SEQ]) "
			+ " ); " );
		
		// collection 별 도서 리스트
		db.execSQL(" CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_REF_LIST] ( "
			+ " [REF_ID]					TEXT NOT NULL, " 		// uuid
			+ " [COLLECTION_ID]				TEXT NOT NULL, " 		// uuid
			+ " [BOOK_ID] 					TEXT NOT NULL, "  		// BOOK_ID
			+ " [REF_DATE]					TEXT DEFAULT '', "	 	// 등록 일시		
			+ " [COL_1]						TEXT DEFAULT '', "
			+ " [COL_2]						TEXT DEFAULT '', "
			+ " [COL_3]						TEXT DEFAULT '', "
			+ " [COL_4]						TEXT DEFAULT '', "
			+ " [COL_5]						TEXT DEFAULT '', "
			+ " [COL_6]						TEXT DEFAULT '', "
			+ " [COL_7]						TEXT DEFAULT '', "
			+ " [COL_8]						TEXT DEFAULT '', "
			+ " [COL_9]						TEXT DEFAULT '', "
			+ " [COL_10]					TEXT DEFAULT '', "
			+ " CONSTRAINT [] PRIMARY KEY ([REF_ID]) "
			+ " ); " );
		
		//tag
		db.execSQL(" CREATE TABLE IF NOT EXISTS [TAG_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [SPINE_INDEX]					INTEGER NOT NULL, "
				+ " [TAG_DATE]						TEXT	NOT NULL, "
				+ " [TOC_TEXT]						TEXT, "
				+ " [ANCHORNODE_ID]					TEXT, "         
				+ " [ANCHOROFFSET_VALUE]			INTEGER, "
				+ " [FOCUSNODE_ID]					TEXT, "         
				+ " [FOCUSOFFSET_VALUE]				INTEGER, "
				+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
				+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
				+ " [FONT_SIZE]						INTEGER	NOT NULL, "
				+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
				+ " [FONT_TYPE]						INTEGER	NOT NULL, "
				+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
				+ " [EPUB_FORMAT]					INTEGER, "
				+ " [TAG_TYPE]						INTEGER, "
				+ " [IMG_SRC]						TEXT, "
				+ " [IMG_ALT]						TEXT, "
				+ " [TABLE_HTML]					TEXT, "
				+ " [TABLE_CAPTION]					TEXT, "
				+ " [TABLE_URL]						TEXT, "
				+ " [TABLE_HEADER_HORI]				TEXT, "
				+ " [TABLE_HEADER_VERT]				TEXT, "
				+ " [HTML_HEAD]						TEXT, "
				+ " [UPDATE_DATE]					TEXT DEFAULT '', "
				+ " [DELETE_YN]						TEXT DEFAULT 'N', "
				+ " [SEND_YN]						TEXT DEFAULT 'N', "
				+ " [PAGE]							INTEGER DEFAULT 0, "
				+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
				+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " [COL_6]							TEXT DEFAULT '', "
				+ " [COL_7]							TEXT DEFAULT '', "
				+ " [COL_8]							TEXT DEFAULT '', "
				+ " [COL_9]							TEXT DEFAULT '', "
				+ " [COL_10]						TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [ANCHORNODE_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT]) "
				+ " ); " );
		
		//drm
		db.execSQL(" CREATE TABLE IF NOT EXISTS [ENCRYPTION_LIST] ( "
				+ " [COMPANY_ID]					TEXT NOT NULL, "
				+ " [LOGIN_ID]						TEXT NOT NULL, "
				+ " [BOOK_ID]						TEXT NOT NULL, "
				+ " [ALGORITHM]						TEXT NOT NULL, "
				+ " [URI]							TEXT NOT NULL, "
				+ " [COL_1]							TEXT DEFAULT '', "
				+ " [COL_2]							TEXT DEFAULT '', "
				+ " [COL_3]							TEXT DEFAULT '', "
				+ " [COL_4]							TEXT DEFAULT '', "
				+ " [COL_5]							TEXT DEFAULT '', "
				+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [ALGORITHM], [URI]) "
				+ " ); " );
		
		// media info 항목 추가
		boolean hasTagNameColumn = true;
		// Detects the SMIL_LIST media columns by asking a query for its column names rather than
		// by comparing version numbers, so the ALTERs run only on files that actually lack them.
		Cursor cr = null;
		try {
			// LIMIT 0,1 means offset 0 and at most one row. The cursor still reports every column
			// name when the table is empty, so the check works on a table with no rows.
			String sql = "SELECT * FROM SMIL_LIST LIMIT 0,1";
			cr = db.rawQuery(sql, null);
			cr.moveToFirst();
			int tagNameIndex = cr.getColumnIndex("TAG_NAME");
			if (tagNameIndex < 0) {
				hasTagNameColumn = false;
			}
		} catch (Exception e) {
			// If the query fails, for instance because SMIL_LIST does not exist, the column is
			// treated as present so the ALTER statements below are skipped rather than failing on
			// a missing table.
			hasTagNameColumn = true;
		} finally {
			if (cr != null) {
				cr.close();
				cr = null;
			}
		}
		// Only TAG_NAME is probed, yet three columns are added. They must therefore always be
		// added together; a file that has TAG_NAME but lacks EPUB_TYPE or DEPTH would never get
		// them from this block.
		if (!hasTagNameColumn) {
			db.execSQL(" ALTER TABLE [SMIL_LIST] ADD [TAG_NAME] TEXT; ");
			db.execSQL(" ALTER TABLE [SMIL_LIST] ADD [EPUB_TYPE] TEXT; ");
			db.execSQL(" ALTER TABLE [SMIL_LIST] ADD [DEPTH] INTEGER; ");
		}
		
		// opds 테이블 다시 생성
		db.execSQL(" CREATE TABLE IF NOT EXISTS [OPDS_CATALOG_LIST] ( "
				 + " [CATALOG_ID]			TEXT NOT NULL, " 		// uuid
				 + " [CATALOG_NAME]			TEXT NOT NULL, " 		// 리스트에 보여질 이름
				 + " [CATALOG_URL]			TEXT NOT NULL, " 		// 카탈로그 URL
				 + " [DEFAULT_YN]			TEXT DEFAULT 'N', " 	// 디폴트 카탈로그 여부
				 + " [PRIORITY_LEVEL]		INTEGER DEFAULT 0, " 	// 리스트에 보여 질때의 우선순위
				 + " [USER_SEQ]				INTEGER, " 				// 사용자 seq
				 + " [ADDED_DATE]			TEXT DEFAULT '', " 		// 리스트 등록일
				 + " [COL_1]				TEXT DEFAULT '', "
				 + " [COL_2]				TEXT DEFAULT '', "
				 + " [COL_3]				TEXT DEFAULT '', "
				 + " [COL_4]				TEXT DEFAULT '', "
				 + " [COL_5]				TEXT DEFAULT '', "
				 + " [COL_6]				TEXT DEFAULT '', "
				 + " [COL_7]				TEXT DEFAULT '', "
				 + " [COL_8]				TEXT DEFAULT '', "
				 + " [COL_9]				TEXT DEFAULT '', "
				 + " [COL_10]				TEXT DEFAULT '', "
				 + " CONSTRAINT [] PRIMARY KEY ([CATALOG_ID], [USER_SEQ]) "
				 + " ); " );
		// Runs on every upgrade. Catalogs whose encrypted URL is already stored are skipped by
		// insertCatalog, so existing entries, including any the user kept, are not duplicated.
		// Only defaults missing from the table are added.
		insertDefaultCatalogs(db);
		
		//사용자 id 변경
		if ("Acme".equals("Acme")) {
			// LOGIN_ID values are stored in the encrypted form, so both the old and the new id are
			// encrypted before comparing. Because the surrounding condition compares two equal
			// literals, this block runs on every upgrade. After the first run, no row still holds
			// the old value and the updates change nothing.
			String OLD_USER = DrmUtil.encryptText("calrovio"); // 이전 사용자 id
			String NEW_USER = DrmUtil.encryptText("calrovio user"); // 변경된 사용자 id
			ContentValues values = new ContentValues();
			values.put("LOGIN_ID", NEW_USER);
			// The encrypted old id is spliced into the WHERE clause between single quotes, and
			// whereArgs is passed as null. The same ContentValues and clause are then applied to
			// each of the eleven tables below.
			String where = "LOGIN_ID='" + OLD_USER + "'";
			db.update("BOOK_LIST", values, where, null);
			db.update("SPINE_LIST", values, where, null);
			db.update("SMIL_LIST", values, where, null);
			db.update("TOC_LIST", values, where, null);
			db.update("BOOKMARK_LIST", values, where, null);
			db.update("BOOKMARK_PAGE_LIST", values, where, null);
			db.update("PEN_LIST", values, where, null);
			db.update("PEN_PAGE_LIST", values, where, null);
			db.update("SEARCH_TEXT_LIST", values, where, null);
			db.update("TAG_LIST", values, where, null);
			db.update("ENCRYPTION_LIST", values, where, null);
		}
		
		// Rebuilds SPINE_LIST only when EPUB_FORMAT is missing. SQLite's ALTER TABLE ADD cannot
		// change a primary key, so the table is recreated with EPUB_FORMAT in its key and the rows
		// are copied over.
		if (!hasColumn(db, "SPINE_LIST", "EPUB_FORMAT")) {
			String TABLE 			= "SPINE_LIST";
			String TABLE_TEMP 		= TABLE + "_TEMP";
			String CREATE_SPINE 	= " CREATE TABLE [SPINE_LIST_TEMP] ( "
										+ " [COMPANY_ID]					TEXT NOT NULL, "
										+ " [LOGIN_ID]						TEXT NOT NULL, "
										+ " [BOOK_ID]						TEXT NOT NULL, "
										+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
										+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
										+ " [FONT_SIZE]						INTEGER	NOT NULL, "
										+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
										+ " [FONT_TYPE]						INTEGER	NOT NULL, "
										+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
										+ " [EPUB_FORMAT]					INTEGER, "
										+ " [SPINE_INDEX]					INTEGER NOT NULL, "
										+ " [OPF_DIR]						TEXT, "
										+ " [HREF]							TEXT, "
										+ " [TOTAL_PAGE]					INTEGER DEFAULT 0, " 
										+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
										+ " [COMPLETE_YN] 					TEXT DEFAULT 'N', " 
										+ " [COL_1]							TEXT DEFAULT '', " 
										+ " [COL_2]							TEXT DEFAULT '', " 
										+ " [COL_3]							TEXT DEFAULT '', " 
										+ " [COL_4]							TEXT DEFAULT '', " 
										+ " [COL_5]							TEXT DEFAULT '', " 
										+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [SPINE_INDEX]) "
										+ " ); " ; 
			// The SELECT list is positional and must line up one-to-one with the temp table's
			// columns. Counting through it: three id columns, six layout columns, then NULL in
			// slot 10 where EPUB_FORMAT sits, SPINE_INDEX in slot 11, five data columns and COL_1
			// to COL_5, for 21 in total. This matches the 21 columns of SPINE_LIST_TEMP.
			String COL_NAMES 		= " [COMPANY_ID], [LOGIN_ID], [BOOK_ID], " 
										+ " [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], NULL, [SPINE_INDEX], " 
										+ " [OPF_DIR], [HREF], [TOTAL_PAGE], [DISTANCE_PAGE], [COMPLETE_YN], " 
										+ " [COL_1], [COL_2], [COL_3], [COL_4], [COL_5] "; 
			
			migrateTable(db, TABLE, TABLE_TEMP, CREATE_SPINE, COL_NAMES);
			
			// Fills the NULL placeholder from BOOK_LIST.NOW_EPUB_FORMAT, matching rows by BOOK_ID
			// alone. A spine row whose book has no BOOK_LIST row gets NULL from the subquery and
			// keeps EPUB_FORMAT NULL.
			db.execSQL("UPDATE SPINE_LIST SET EPUB_FORMAT = (SELECT NOW_EPUB_FORMAT FROM BOOK_LIST WHERE SPINE_LIST.BOOK_ID = BOOK_LIST.BOOK_ID) WHERE EPUB_FORMAT IS NULL");
		}
		
		// Same key change for TOC_LIST; the check and the rebuild are skipped once the column
		// exists.
		if (!hasColumn(db, "TOC_LIST", "EPUB_FORMAT")) {
			String TABLE 			= "TOC_LIST";
			String TABLE_TEMP 		= TABLE + "_TEMP";
			String CREATE_SPINE 	= " CREATE TABLE [TOC_LIST_TEMP] ( "
										+ " [COMPANY_ID]					TEXT NOT NULL, "
										+ " [LOGIN_ID]						TEXT NOT NULL, "
										+ " [BOOK_ID]						TEXT NOT NULL, "
										+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
										+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
										+ " [FONT_SIZE]						INTEGER	NOT NULL, "
										+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
										+ " [FONT_TYPE]						INTEGER	NOT NULL, "
										+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
										+ " [EPUB_FORMAT]					INTEGER, "
										+ " [TOC_INDEX]						INTEGER	NOT NULL, "
										+ " [SPINE_INDEX]					INTEGER DEFAULT -1, "
										+ " [TEXT]							TEXT, "
										+ " [SRC]							TEXT, "
										+ " [HREF]							TEXT, "
										+ " [FRAGMENT_ID]					TEXT, "
										+ " [PLAY_ORDER]					INTEGER DEFAULT 0, "
										+ " [DEPTH]							INTEGER DEFAULT 0, "
										+ " [PAGE]							INTEGER DEFAULT 0, "
										+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
										+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
										+ " [COL_1]							TEXT DEFAULT '', " 
										+ " [COL_2]							TEXT DEFAULT '', " 
										+ " [COL_3]							TEXT DEFAULT '', " 
										+ " [COL_4]							TEXT DEFAULT '', " 
										+ " [COL_5]							TEXT DEFAULT '', " 
										+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [TOC_INDEX]) "
										+ " ); " ; 
			// Positional list for TOC_LIST_TEMP: NULL again fills slot 10 for EPUB_FORMAT, and
			// TOC_INDEX follows in slot 11. The ten data columns and five spare columns bring the
			// total to 26, matching the temp table.
			String COL_NAMES 		= " [COMPANY_ID], [LOGIN_ID], [BOOK_ID], " 
										+ " [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], NULL, [TOC_INDEX], " 
										+ " [SPINE_INDEX], [TEXT], [SRC], [HREF], [FRAGMENT_ID], [PLAY_ORDER], [DEPTH], [PAGE], [DISTANCE_PAGE], [COMPLETE_YN], " 
										+ " [COL_1], [COL_2], [COL_3], [COL_4], [COL_5] "; 
			
			migrateTable(db, TABLE, TABLE_TEMP, CREATE_SPINE, COL_NAMES);
			
			// Back-fills the TOC layout format from each book's current format, exactly as for
			// SPINE_LIST.
			db.execSQL("UPDATE TOC_LIST SET EPUB_FORMAT = (SELECT NOW_EPUB_FORMAT FROM BOOK_LIST WHERE TOC_LIST.BOOK_ID = BOOK_LIST.BOOK_ID) WHERE EPUB_FORMAT IS NULL");
		}
		
		// Rebuilds BOOKMARK_PAGE_LIST so that EPUB_FORMAT becomes part of its twelve-column key.
		if (!hasColumn(db, "BOOKMARK_PAGE_LIST", "EPUB_FORMAT")) {
			String TABLE 			= "BOOKMARK_PAGE_LIST";
			String TABLE_TEMP 		= TABLE + "_TEMP";
			String CREATE_SPINE 	= " CREATE TABLE [BOOKMARK_PAGE_LIST_TEMP] ( "
										+ " [COMPANY_ID]					TEXT NOT NULL, "
										+ " [LOGIN_ID]						TEXT NOT NULL, "
										+ " [BOOK_ID]						TEXT NOT NULL, "
										+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
										+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
										+ " [FONT_SIZE]						INTEGER	NOT NULL, "
										+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
										+ " [FONT_TYPE]						INTEGER	NOT NULL, "
										+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
										+ " [EPUB_FORMAT]					INTEGER, "
										+ " [SPINE_INDEX]					INTEGER NOT NULL, "
										+ " [BOOKMARK_DATE]					TEXT	NOT NULL, "
										+ " [PAGE]							INTEGER DEFAULT 0, "
										+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
										+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
										+ " [COL_1]							TEXT DEFAULT '', "
										+ " [COL_2]							TEXT DEFAULT '', "
										+ " [COL_3]							TEXT DEFAULT '', "
										+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [SPINE_INDEX], [BOOKMARK_DATE]) "
										+ " ); " ; 
			// Counted against BOOKMARK_PAGE_LIST_TEMP: nine id and layout columns, NULL in slot
			// 10, SPINE_INDEX and BOOKMARK_DATE in 11 and 12, three page columns and three spare
			// columns, for 18 in total.
			String COL_NAMES 		= " [COMPANY_ID], [LOGIN_ID], [BOOK_ID], " 
										+ " [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], NULL, " 
										+ " [SPINE_INDEX], [BOOKMARK_DATE], " 
										+ " [PAGE], [DISTANCE_PAGE], [COMPLETE_YN], " 
										+ " [COL_1], [COL_2], [COL_3] "; 
			
			migrateTable(db, TABLE, TABLE_TEMP, CREATE_SPINE, COL_NAMES);
			
			// Same BOOK_ID-based back-fill; the WHERE clause restricts it to rows still holding
			// the migration's NULL.
			db.execSQL("UPDATE BOOKMARK_PAGE_LIST SET EPUB_FORMAT = (SELECT NOW_EPUB_FORMAT FROM BOOK_LIST WHERE BOOKMARK_PAGE_LIST.BOOK_ID = BOOK_LIST.BOOK_ID) WHERE EPUB_FORMAT IS NULL");
		}
		
		// Rebuilds PEN_PAGE_LIST with EPUB_FORMAT in its key.
		if (!hasColumn(db, "PEN_PAGE_LIST", "EPUB_FORMAT")) {
			String TABLE 			= "PEN_PAGE_LIST";
			String TABLE_TEMP 		= TABLE + "_TEMP";
			String CREATE_SPINE 	= " CREATE TABLE [PEN_PAGE_LIST_TEMP] ( "
										+ " [COMPANY_ID]					TEXT NOT NULL, "
										+ " [LOGIN_ID]						TEXT NOT NULL, "
										+ " [BOOK_ID]						TEXT NOT NULL, "
										+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
										+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
										+ " [FONT_SIZE]						INTEGER	NOT NULL, "
										+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
										+ " [FONT_TYPE]						INTEGER	NOT NULL, "
										+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
										+ " [EPUB_FORMAT]					INTEGER, "
										+ " [SPINE_INDEX]					INTEGER NOT NULL, "
										+ " [PEN_DATE]						TEXT	NOT NULL, "
										+ " [PAGE]							INTEGER DEFAULT 0, "
										+ " [END_PAGE]						INTEGER DEFAULT 0, "
										+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
										+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
										+ " [COL_1]							TEXT DEFAULT '', "
										+ " [COL_2]							TEXT DEFAULT '', "
										+ " [COL_3]							TEXT DEFAULT '', "
										+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT], [SPINE_INDEX], [PEN_DATE]) "
										+ " ); " ; 
			// Pen pages carry END_PAGE as well, so this list has 19 entries. NULL still sits in
			// slot 10, directly after TEXT_ALIGN, to line up with the temp table.
			String COL_NAMES 		= " [COMPANY_ID], [LOGIN_ID], [BOOK_ID], " 
										+ " [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], NULL, " 
										+ " [SPINE_INDEX], [PEN_DATE], " 
										+ " [PAGE], [END_PAGE], [DISTANCE_PAGE], [COMPLETE_YN], " 
										+ " [COL_1], [COL_2], [COL_3] "; 
			
			migrateTable(db, TABLE, TABLE_TEMP, CREATE_SPINE, COL_NAMES);
			
			// Back-fills EPUB_FORMAT for pen pages from BOOK_LIST by BOOK_ID.
			db.execSQL("UPDATE PEN_PAGE_LIST SET EPUB_FORMAT = (SELECT NOW_EPUB_FORMAT FROM BOOK_LIST WHERE PEN_PAGE_LIST.BOOK_ID = BOOK_LIST.BOOK_ID) WHERE EPUB_FORMAT IS NULL");
		}
		
		// Rebuilds TAG_LIST when it lacks EPUB_FORMAT. Its column order differs from the other
		// layout tables, so the NULL placeholder falls in a different slot.
		if (!hasColumn(db, "TAG_LIST", "EPUB_FORMAT")) {
			String TABLE 			= "TAG_LIST";
			String TABLE_TEMP 		= TABLE + "_TEMP";
			String CREATE_SPINE 	= " CREATE TABLE IF NOT EXISTS [TAG_LIST_TEMP] ( "
										+ " [COMPANY_ID]					TEXT NOT NULL, "
										+ " [LOGIN_ID]						TEXT NOT NULL, "
										+ " [BOOK_ID]						TEXT NOT NULL, "
										+ " [SPINE_INDEX]					INTEGER NOT NULL, "
										+ " [TAG_DATE]						TEXT	NOT NULL, "
										+ " [TOC_TEXT]						TEXT, "
										+ " [ANCHORNODE_ID]					TEXT, "         
										+ " [ANCHOROFFSET_VALUE]			INTEGER, "
										+ " [FOCUSNODE_ID]					TEXT, "         
										+ " [FOCUSOFFSET_VALUE]				INTEGER, "
										+ " [SCREEN_ORIENTATION]			INTEGER NOT NULL, "
										+ " [PAGE_SPREAD]					INTEGER NOT NULL, "
										+ " [FONT_SIZE]						INTEGER	NOT NULL, "
										+ " [LINE_HEIGHT]					INTEGER	NOT NULL, "
										+ " [FONT_TYPE]						INTEGER	NOT NULL, "
										+ " [TEXT_ALIGN]					INTEGER	NOT NULL, "
										+ " [EPUB_FORMAT]					INTEGER, "
										+ " [TAG_TYPE]						INTEGER, "
										+ " [IMG_SRC]						TEXT, "
										+ " [IMG_ALT]						TEXT, "
										+ " [TABLE_HTML]					TEXT, "
										+ " [TABLE_CAPTION]					TEXT, "
										+ " [TABLE_URL]						TEXT, "
										+ " [TABLE_HEADER_HORI]				TEXT, "
										+ " [TABLE_HEADER_VERT]				TEXT, "
										+ " [HTML_HEAD]						TEXT, "
										+ " [UPDATE_DATE]					TEXT DEFAULT '', "
										+ " [DELETE_YN]						TEXT DEFAULT 'N', "
										+ " [SEND_YN]						TEXT DEFAULT 'N', "
										+ " [PAGE]							INTEGER DEFAULT 0, "
										+ " [DISTANCE_PAGE]					INTEGER DEFAULT 0, "
										+ " [COMPLETE_YN]					TEXT DEFAULT 'N', " 
										+ " [COL_1]							TEXT DEFAULT '', "
										+ " [COL_2]							TEXT DEFAULT '', "
										+ " [COL_3]							TEXT DEFAULT '', "
										+ " [COL_4]							TEXT DEFAULT '', "
										+ " [COL_5]							TEXT DEFAULT '', "
										+ " [COL_6]							TEXT DEFAULT '', "
										+ " [COL_7]							TEXT DEFAULT '', "
										+ " [COL_8]							TEXT DEFAULT '', "
										+ " [COL_9]							TEXT DEFAULT '', "
										+ " [COL_10]						TEXT DEFAULT '', "
										+ " CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [ANCHORNODE_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [EPUB_FORMAT]) "
										+ " ); " ; 
			// In TAG_LIST the layout columns come after the anchor and focus fields. Counting
			// through: three ids, SPINE_INDEX and TAG_DATE make 5, the five selection columns make
			// 10, six layout columns make 16, and NULL lands in slot 17 for EPUB_FORMAT. Nine tag
			// fields, three status flags, three page columns and ten spare columns give 42 in
			// total.
			String COL_NAMES 		= " [COMPANY_ID], [LOGIN_ID], [BOOK_ID], " 
										+ " [SPINE_INDEX], [TAG_DATE], " 
										+ " [TOC_TEXT], [ANCHORNODE_ID], [ANCHOROFFSET_VALUE], [FOCUSNODE_ID], [FOCUSOFFSET_VALUE], " 
										+ " [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], NULL, " 
										+ " [TAG_TYPE], [IMG_SRC], [IMG_ALT], [TABLE_HTML],	[TABLE_CAPTION], [TABLE_URL], [TABLE_HEADER_HORI], [TABLE_HEADER_VERT],	[HTML_HEAD], " 
										+ " [UPDATE_DATE], [DELETE_YN], [SEND_YN], " 
										+ " [PAGE], [DISTANCE_PAGE], [COMPLETE_YN], " 
										+ " [COL_1], [COL_2], [COL_3], [COL_4], [COL_5], [COL_6], [COL_7], [COL_8], [COL_9], [COL_10] ";
			
			migrateTable(db, TABLE, TABLE_TEMP, CREATE_SPINE, COL_NAMES);
			
			// Fills the TAG_LIST layout format from BOOK_LIST. When oldVersion < 12,
			// resetCompleteFlags later empties TAG_LIST, so these values only survive for files at
			// version 12 and up.
			db.execSQL("UPDATE TAG_LIST SET EPUB_FORMAT = (SELECT NOW_EPUB_FORMAT FROM BOOK_LIST WHERE TAG_LIST.BOOK_ID = BOOK_LIST.BOOK_ID) WHERE EPUB_FORMAT IS NULL");
		}
		
		// FILE_BOOK_LIST 를 EXTERNAL_BOOK_FILE_LIST 로 교체
		db.execSQL(" DROP TABLE IF EXISTS [FILE_BOOK_LIST]; ");
		// Recreated right after FILE_BOOK_LIST is dropped. The table declares no primary key, so
		// nothing at the database level prevents repeated rows for one FILE_PATH.
		db.execSQL(" CREATE TABLE IF NOT EXISTS [EXTERNAL_BOOK_FILE_LIST] ( "
				+ " [ITEM_SEL_CHK]		INTEGER , " 			 // Booklist Action Mode Selected Item
				+ " [DEPTH]				INTEGER , "              // directory depth
				+ " [ROOT_DIR]			INTEGER , "  			 // root_depth
				+ " [IS_DIRECTORY]		INTEGER , " 			 // directory 여부
				+ " [FILE_PATH]			TEXT	, " 			 // epub 파일 path
				+ " [FILE_NAME]			TEXT	, " 			 // epub 파일 제목
				+ " [BOOK_ID]			TEXT	, " 			 // 변환된 BOOK_ID
				+ " [FILE_SIZE]			TEXT	, " 			 // 파일 크기
				+ " [FILE_DATE]			TEXT	, " 			 // 파일 수정일
				+ " [FILE_TYPE]			INTEGER , " 			 // epub 파일 유형
				+ " [FILE_ENCODING]		INTEGER , " 			 // epub 파일 인코딩				
				+ " [ALREADY_IMPORTED]	INTEGER , " 			 // epub 가져오기 여부
				+ " [CAN_READ]			INTEGER , " 		 	 // epub 열람가능 여부
				+ " [COL_1]				TEXT DEFAULT '', " 	
				+ " [COL_2]				TEXT DEFAULT '', " 	
				+ " [COL_3]				TEXT DEFAULT '' " 	
	 			+ "  ); " );
		
		// Only files older than version 12 get this block; files already at 12 skip it.
		if(oldVersion < 12){
			// Runs before the font table is created, and clears page data built under the older
			// schema. COMPLETE_YN drops back to 'N' in the four layout tables, and every tag row
			// is deleted.
			resetCompleteFlags(db);
			
			//Font-Family
			db.execSQL(" CREATE TABLE IF NOT EXISTS [FONT_FAMILY_LIST] ( "
					+ " [FONT_ID]				INTEGER NOT NULL, "
					+ " [FONT_NAME]				TEXT NOT NULL, "
					+ " [DISPLAY_NAME]			TEXT NOT NULL, "
					+ " [ZIP_FILE_NAME]			TEXT DEFAULT '', "
					+ " [FALLBACKS]				TEXT DEFAULT '', "
					+ " [NORMAL_URI]			TEXT DEFAULT '', "
					+ " [NORMAL_HASH]			INTEGER DEFAULT 0, "
					+ " [BOLD_URI]				TEXT DEFAULT '', "
					+ " [BOLD_HASH]				INTEGER DEFAULT 0, "
					+ " [ITALIC_URI]			TEXT DEFAULT '', "
					+ " [ITALIC_HASH]			INTEGER DEFAULT 0, "
					+ " [BOLD_ITALIC_URI]		TEXT DEFAULT '', "
					+ " [BOLD_ITALIC_HASH]		INTEGER DEFAULT 0, "
					+ " [SOURCE_TYPE]			INTEGER DEFAULT 0, "
					+ " [COL_1]					TEXT DEFAULT '', "
					+ " [COL_2]					TEXT DEFAULT '', "
					+ " [COL_3]					TEXT DEFAULT '', "
					+ " [COL_4]					TEXT DEFAULT '', "
					+ " [COL_5]					TEXT DEFAULT '', "
					+ " CONSTRAINT [] PRIMARY KEY ([FONT_ID], [FONT_NAME], [DISPLAY_NAME]) "
					+ " ); " );
			
			// Fonts are added with count-before-insert per FONT_ID, so rerunning this on a table
			// that already has some families only adds the missing ones.
			insertDefaultFonts(db);
		}
		
		// Files older than 13 get this. An upgrade from below 12 reaches both blocks, so the
		// default fonts are inserted first and then the UNKNOWN id range is removed from the same
		// table.
		if(oldVersion < 13){
			// Removes every font whose FONT_ID falls inside the range that FontLangType.UNKNOWN
			// declares.
			deleteFontRange(db, FontLangType.UNKNOWN);
		}
	}
	
	/**
	 * Adds the fourteen default OPDS catalogs in a fixed order. Each insertCatalog call checks and
	 * inserts on its own, so one catalog failing does not stop the rest from being attempted.
	 */
	private void insertDefaultCatalogs(SQLiteDatabase db){
		// 디폴트 catalog 리스트 추가
		insertCatalog(db, "Feedbooks", "http://www.feedbooks.com/catalog.atom");
		insertCatalog(db, "Internet Archive", "http://bookserver.archive.org/catalog/");
		insertCatalog(db, "Project Gutenberg", "http://m.gutenberg.org/ebooks/?format=opds");
		insertCatalog(db, "TUEBL", "http://www.tuebl.ca/catalog");
		insertCatalog(db, "ManyBooks", "http://manybooks.net/opds/index.php");
		insertCatalog(db, "Revues.org", "http://bookserver.revues.org/");
		insertCatalog(db, "Ebooks Libres et Gratitus", "http://www.ebooksgratuits.com/opds/index.php");
		insertCatalog(db, "Atramenta", "http://www.atramenta.net/opds/catalog.atom");
		insertCatalog(db, "Флибуста Книжное братство", "http://flibusta.net/opds");
		insertCatalog(db, "КулЛиб", "http://coollib.net/opds");
		insertCatalog(db, "Korean ebook", "http://koebook.url.ph/opds.atom");
		insertCatalog(db, "Hungarian Electronics Library", "http://bookserver.mek.oszk.hu/");
		insertCatalog(db, "Читанка", "http://chitanka.info/catalog.opds");
		insertCatalog(db, "青空文庫 OPDS", "http://aozora.textlive.net/catalog.opds");
	}
	
	/**
	 * Inserts one catalog only if no row already holds the same encrypted URL. The count query
	 * runs outside any transaction. The insert runs in a transaction that is marked successful
	 * only when a row id comes back.
	 */
	private void insertCatalog(SQLiteDatabase db, String catalogName, String catalogUrl){
		Cursor cr = null;
		boolean isError = false;
		String BOOK_CATALOG_TABLE = "OPDS_CATALOG_LIST";
		
		String todayDate = ReaderUtil.currentTimestampUtc();
		// The id is derived from the insert time, not from the catalog's name or URL; the default
		// catalogs are inserted within one millisecond, so a random part keeps their ids apart.
		String catelogId = DrmUtil.encryptText("ACME_CATALOG_" + todayDate + "_" + UUID.randomUUID());
		
		// The URL is encrypted before both the count and the insert. Duplicate detection therefore
		// compares stored forms, and a match depends on encryptText returning the same text it
		// returned when the row was stored. The catalog name is stored as given.
		catalogUrl = DrmUtil.encryptText(catalogUrl);
		long ctRecord = 0;
		try {
			// COUNT(*) always yields exactly one row, so after moveToFirst the cursor is on that
			// row. The isAfterLast guard only matters if the query returned nothing, which leaves
			// ctRecord at 0.
			String sql = "SELECT COUNT(*) AS CNT FROM " + BOOK_CATALOG_TABLE + " WHERE CATALOG_URL = '" + catalogUrl + "' ";
			cr = db.rawQuery(sql, null);
			cr.moveToFirst();
			if (!cr.isAfterLast()) {
				int CNT_INDEX = cr.getColumnIndex("CNT");
				ctRecord = cr.getInt(CNT_INDEX);
			}
		} catch (Exception e) {
			// A failed count query skips the insert entirely, rather than risk adding a duplicate.
			isError = true;
		} finally {
			if (cr != null) {
				cr.close();
				cr = null;
			}
		}
		
		if (!isError) {
			if (ctRecord <= 0) {
				// InsertHelper prepares an INSERT for this table and maps column names to bind
				// positions through getColumnIndex.
				DatabaseUtils.InsertHelper ins = new DatabaseUtils.InsertHelper(db, BOOK_CATALOG_TABLE);
				try {
					db.beginTransaction();
					
					final int CATALOG_ID = ins.getColumnIndex("CATALOG_ID");
					final int CATALOG_NAME = ins.getColumnIndex("CATALOG_NAME");
					final int CATALOG_URL = ins.getColumnIndex("CATALOG_URL");
					final int ADDED_DATE = ins.getColumnIndex("ADDED_DATE");
					// prepareForInsert clears any earlier bindings. Only the four bound columns
					// get values from this code; USER_SEQ, DEFAULT_YN, PRIORITY_LEVEL and the
					// spare columns are left unbound.
					ins.prepareForInsert();
							
					ins.bind(CATALOG_ID, catelogId);
					ins.bind(CATALOG_NAME, catalogName);
					ins.bind(CATALOG_URL, catalogUrl);
					ins.bind(ADDED_DATE, todayDate);
						
					// execute returns the new row id, or -1 if the insert failed. Only a positive
					// id marks the transaction successful, so a failed insert is rolled back when
					// the transaction ends.
					long id = ins.execute();
					if (id > 0 ) {
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					
				} finally {
					if (ins != null) {
						ins.close();
						ins = null;
					}
					if (db != null) {
						// Called from onCreate or onUpgrade, this transaction nests inside the
						// framework's. Ending it without marking it successful makes the outer
						// transaction roll back as well, once that one ends.
						db.endTransaction();
					}
				}
			}
		}
	}
	
	// 테이블에 컬럼 존재여부 확인
	private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
		// Reports whether tableName has columnName by reading the column names of a query that
		// returns at most one row. A failing query, such as one on a missing table, returns true.
		// Callers then skip the migration instead of rebuilding a table that is not there.
		Cursor cursor = null;
		boolean hasColumn = true;
		try {
			String sql = "SELECT * FROM " + tableName + " LIMIT 0,1";
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			int tagNameIndex = cursor.getColumnIndex(columnName);
			if (tagNameIndex < 0) {
				hasColumn = false;
			}
		} catch (Exception e) {
			hasColumn = true;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return hasColumn;
	}
	
	/**
	 * Marks all layout-dependent page data as not complete and removes all tag rows, in one
	 * transaction so that either all five statements apply or none do.
	 */
	private void resetCompleteFlags(SQLiteDatabase db) {
		if (db != null) {
			try {
				db.beginTransaction();
				// String.format only substitutes the table name here; no user data enters these
				// statements.
				db.execSQL(String.format("UPDATE %s SET COMPLETE_YN = 'N'", "SPINE_LIST"));
				db.execSQL(String.format("UPDATE %s SET COMPLETE_YN = 'N'", "TOC_LIST"));
				db.execSQL(String.format("UPDATE %s SET COMPLETE_YN = 'N'", "BOOKMARK_PAGE_LIST"));
				db.execSQL(String.format("UPDATE %s SET COMPLETE_YN = 'N'", "PEN_PAGE_LIST"));
				// Tag rows are deleted outright rather than flagged, unlike the four tables above.
				db.execSQL("DELETE FROM TAG_LIST");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				
			} finally {
				// Exceptions are swallowed, so a failure ends the transaction unsuccessful and
				// undoes all five statements. Within onUpgrade, that also rolls back the outer
				// upgrade transaction.
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Replaces currentTable with a new definition in four steps: create the temp table, copy the
	 * rows, drop the original, then rename the temp table to the original name. The columns string
	 * is a positional SELECT list, so its entries must match the temp table's column order. Every
	 * column it names must exist in currentTable, or the copy throws before anything is dropped.
	 * No transaction is opened here, so atomicity comes from the caller's.
	 */
	private void migrateTable(SQLiteDatabase db, String currentTable, String tmpTable, String createTable, String columns){
		String COL_NAMES 		= columns; 
		
		db.execSQL(createTable);
		// An INSERT with no target column list fills the temp table's columns in declaration
		// order, which is why the NULL placeholder's slot matters.
		db.execSQL("INSERT INTO " + tmpTable + " SELECT " + COL_NAMES + " FROM " + currentTable);
		// The drop happens only after the copy has succeeded. The original name is then free for
		// the rename.
		db.execSQL("DROP TABLE " + currentTable);
		// After the rename, the rebuilt table carries the original name, with the new key and the
		// copied rows.
		db.execSQL("ALTER TABLE " + tmpTable + " RENAME TO " + currentTable);
	}
	
	/**
	 * Closes and forgets the shared helper before deleting the file, so no open connection keeps
	 * the old database in use. Because instance becomes null, the next getInstance builds a new
	 * helper and onCreate runs on a fresh file.
	 */
	public static synchronized void dropDatabase(Context context){
		if (instance != null) {
			instance.close();
			instance = null;
		}
		// The application context is used for the delete as well, which resolves the same database
		// file name the helper opened.
		boolean deleted = context.getApplicationContext().deleteDatabase("calrovio_epub_reader.db");
		if(deleted){
		}
	}
	
	// insert fonts
	private void insertDefaultFonts(SQLiteDatabase db){
		
		// A single FontFamily object is reused for every insert, and each block below overwrites
		// all of its fields before calling insertFontFamily. A new block that leaves out a field
		// would silently inherit the previous family's value.
		FontFamily fontFamily = new FontFamily();
		fontFamily.langId = 100101;
		fontFamily.displayName = "sans-serif";
		fontFamily.originalName = "Droid Sans";
		fontFamily.fileName = "";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "sans-serif";
		fontFamily.boldPath = "sans-serif bold";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		// The LoadType is stored as its ordinal in SOURCE_TYPE. Reordering LoadType's constants
		// would therefore change the meaning of rows already stored.
		fontFamily.source = LoadType.SYSTEM;
		
		//ENGLISH
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 100102;
		fontFamily.displayName = "Tempora";
		fontFamily.originalName = "Tempora LGC";
		// Families with source DOWNLOAD have a zip file name and empty style paths. SYSTEM
		// families have no file name and instead give names in the path fields.
		fontFamily.fileName = "tempora_lgc_uni.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 100103;
		fontFamily.displayName = "CharisSIL";
		fontFamily.originalName = "Charis SIL";
		fontFamily.fileName = "Charis_SIL.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 100104;
		fontFamily.displayName = "DroidSerif";
		fontFamily.originalName = "Droid Serif";
		fontFamily.fileName = "Droid_Serif.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 100105;
		fontFamily.displayName = "Cabin";
		fontFamily.originalName = "Cabin Regular";
		fontFamily.fileName = "Cabin_Regular.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 100106;
		fontFamily.displayName = "SourceSansPro";
		fontFamily.originalName = "Source Sans Pro";
		fontFamily.fileName = "Source_Sans_Pro.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		//KOREAN
		fontFamily.langId = 200101;
		// The Korean entries follow the same field layout; only the ids, names and paths differ.
		fontFamily.displayName = "고딕";
		fontFamily.originalName = "드로이드 산스";
		fontFamily.fileName = "";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "고딕";
		fontFamily.boldPath = "고딕 볼드";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.SYSTEM;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 200102;
		fontFamily.displayName = "바탕";
		fontFamily.originalName = "KoPub바탕";
		fontFamily.fileName = "";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "file:///android_asset/fonts/KoPubBatangMedium.ttf";
		fontFamily.boldPath = "file:///android_asset/fonts/KoPubBatangBold.ttf";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.ASSET;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 200103;
		fontFamily.displayName = "나눔명조";
		fontFamily.originalName = "나눔 바탕";
		fontFamily.fileName = "NanumMyeongjo_ttf.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 200104;
		fontFamily.displayName = "나눔고딕";
		fontFamily.originalName = "나눔 돋움";
		fontFamily.fileName = "NanumBarunGothic_ttf.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		//JAPANESE
		fontFamily.langId = 300101;
		// For this SYSTEM family, the bold path repeats the regular name instead of naming a
		// separate bold face.
		fontFamily.displayName = "Gothic";
		fontFamily.originalName = "Droid Sans";
		fontFamily.fileName = "";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "Gothic";
		fontFamily.boldPath = "Gothic";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.SYSTEM;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 300102;
		fontFamily.displayName = "IPAexMincho";
		fontFamily.originalName = "IPAex明朝";
		fontFamily.fileName = "ipaexm.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
		
		fontFamily.langId = 300103;
		fontFamily.displayName = "IPAexGothic";
		fontFamily.originalName = "IPAexゴシック";
		fontFamily.fileName = "ipaexg.zip";
		fontFamily.setFallbackFontFamily(",sans-serif");
		fontFamily.defaultPath = "";
		fontFamily.boldPath = "";
		fontFamily.italicPath = "";
		fontFamily.boldItalicPath = "";
		fontFamily.source = LoadType.DOWNLOAD;
		insertFontFamily(db, fontFamily);
	}
	
	/**
		폰트 데이터 입력
	 */
	public void insertFontFamily(SQLiteDatabase db, FontFamily item) {
		// Inserts one font family unless a row with the same FONT_ID already exists. It follows
		// the same pattern as insertCatalog: count outside a transaction, skip if the count query
		// fails, then insert in a transaction committed only on a positive row id. It is public,
		// so other code can add families using the same duplicate rule.
		Cursor cr = null;
		boolean isError = false;
		String BOOK_FONT_TABLE = "FONT_FAMILY_LIST";
		
		long ctRecord = 0;
		try {
			// Duplicates are detected by FONT_ID alone. A second family with an existing id is
			// skipped, even if its names and files differ.
			String sql = "SELECT COUNT(*) AS CNT FROM " + BOOK_FONT_TABLE + " WHERE FONT_ID = " + item.langId + " ";
			cr = db.rawQuery(sql, null);
			cr.moveToFirst();
			if (!cr.isAfterLast()) {
				int CNT_INDEX = cr.getColumnIndex("CNT");
				ctRecord = cr.getInt(CNT_INDEX);
			}
		} catch (Exception e) {
			isError = true;
		} finally {
			if (cr != null) {
				cr.close();
				cr = null;
			}
		}
		
		if (!isError) {
			if (ctRecord <= 0) {
				DatabaseUtils.InsertHelper ins = new DatabaseUtils.InsertHelper(db, BOOK_FONT_TABLE);
				try {
					db.beginTransaction();
					
					final int FONT_ID = ins.getColumnIndex("FONT_ID");
					final int FONT_NAME = ins.getColumnIndex("FONT_NAME");
					final int DISPLAY_NAME = ins.getColumnIndex("DISPLAY_NAME");
					final int ZIP_FILE_NAME = ins.getColumnIndex("ZIP_FILE_NAME");
					final int FALLBACKS = ins.getColumnIndex("FALLBACKS");
					final int NORMAL_URI = ins.getColumnIndex("NORMAL_URI");
					final int BOLD_URI = ins.getColumnIndex("BOLD_URI");
					final int ITALIC_URI = ins.getColumnIndex("ITALIC_URI");
					final int BOLD_ITALIC_URI = ins.getColumnIndex("BOLD_ITALIC_URI");
					final int SOURCE_TYPE = ins.getColumnIndex("SOURCE_TYPE");
					// The HASH columns are not bound, so this code leaves them without values.
					ins.prepareForInsert();
					
					// FONT_NAME receives the family's displayName, and DISPLAY_NAME receives its
					// originalName. Readers of these columns must expect that mapping.
					ins.bind(FONT_ID, item.langId);
					ins.bind(FONT_NAME, item.displayName);
					ins.bind(DISPLAY_NAME, item.originalName);
					// The zip name and all four style paths pass through encryptText, even when
					// they are empty strings. The fallback list on the next line is stored
					// unencrypted.
					ins.bind(ZIP_FILE_NAME, DrmUtil.encryptText(item.fileName));
					ins.bind(FALLBACKS, item.getFallbackFontFamily());
					ins.bind(NORMAL_URI, DrmUtil.encryptText(item.defaultPath));
					ins.bind(BOLD_URI, DrmUtil.encryptText(item.boldPath));
					ins.bind(ITALIC_URI, DrmUtil.encryptText(item.italicPath));
					ins.bind(BOLD_ITALIC_URI, DrmUtil.encryptText(item.boldItalicPath));
					// Stores the LoadType ordinal, the same encoding noted in insertDefaultFonts.
					ins.bind(SOURCE_TYPE, item.source.ordinal());
					
					long id = ins.execute();
					if (id > 0 ) {
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					
				} finally {
					if (ins != null) {
						ins.close();
						ins = null;
					}
					if (db != null) {
						db.endTransaction();
					}
				}
			}
		}
	}
	
	private void deleteFontRange(SQLiteDatabase db, FontLangType fontLangType){
		// Both bounds are inclusive (>= and <=), so the ids equal to minId and to maxId are
		// deleted along with every id between them.
		String query = "DELETE FROM FONT_FAMILY_LIST WHERE FONT_ID >= " + fontLangType.minId + " AND FONT_ID <= " + fontLangType.maxId + " ";
		
		try {
			// If the delete throws, the exception is swallowed and the transaction ends
			// unsuccessful. Inside onUpgrade, that also rolls back the enclosing upgrade.
			db.beginTransaction();
			db.execSQL(query);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
}
