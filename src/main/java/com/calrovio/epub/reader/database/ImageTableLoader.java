/*
 * Keeps TAG_LIST, the per-book lists of images and tables found while paginating.
 * assignElementPages writes one row per element for the layout the book is shown in, holding the
 * element's page inside the spine and the spine's first page. loadEntries reads back only rows of
 * the matching layout and type, so after a change of font size or orientation no entries show
 * until pages are assigned again for that layout. deleteEntry flags rows instead of removing them,
 * and loadEntries then leaves them out. Each method gets the shared database from DbHelper and
 * ends quietly on failure, keeping whatever it had done so far.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Reads and deletes the images (TAG_TYPE 1) and tables (TAG_TYPE 2) listed in TAG_LIST for a book.
 */
public class ImageTableLoader {

	protected Context context;

	public ImageTableLoader(Context context) {
		this.context = context;
	}

	/**
	 * Appends the live entries of the given type for the book's current layout (orientation,
	 * spread, font size, line height, font type, alignment and EPUB format), in reading order.
	 */
	public void loadEntries(ArrayList<ImageTableEntry> entryList, BookInfo bookInfo, int type) {
		SQLiteDatabase db = DbHelper.getInstance(context);
		// Rows must match all seven layout columns exactly. The ORDER BY gives spine order, then
		// page order within a spine, then the time each row was written.
		String sql = " SELECT COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, TAG_DATE, TOC_TEXT, ANCHORNODE_ID, "
				+ " TAG_TYPE, IMG_SRC, IMG_ALT, TABLE_HTML, TABLE_CAPTION, TABLE_URL, HTML_HEAD, "
				+ " PAGE, DISTANCE_PAGE, COMPLETE_YN, SEND_YN "
				+ " FROM TAG_LIST "
				+ " WHERE COMPANY_ID = ? AND BOOK_ID = ? AND TAG_TYPE = ? AND DELETE_YN = 'N' "
				+ " AND SCREEN_ORIENTATION = ? AND PAGE_SPREAD = ? AND FONT_SIZE = ? AND LINE_HEIGHT = ? "
				+ " AND FONT_TYPE = ? AND TEXT_ALIGN = ? AND EPUB_FORMAT = ? "
				+ " ORDER BY SPINE_INDEX, PAGE, TAG_DATE ";
		// Values are bound in placeholder order: company, book, type, then the seven layout fields
		// as strings. The login id is not filtered, so rows of every login for the company come
		// back.
		String[] args = { bookInfo.companyId, bookInfo.bookId, String.valueOf(type),
				String.valueOf(bookInfo.screenOrientation), String.valueOf(bookInfo.pageSpread),
				String.valueOf(bookInfo.fontSize), String.valueOf(bookInfo.lineHeight),
				String.valueOf(bookInfo.fontType), String.valueOf(bookInfo.textAlign),
				String.valueOf(bookInfo.epubFormat) };
		Cursor cursor = null;
		try {
			// A failure while reading stops the loop without an error; entries added before it
			// stay in entryList, and the cursor is closed in finally.
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				ImageTableEntry entry = new ImageTableEntry();
				// Columns are looked up by name, so reordering the SELECT list does not break the
				// mapping as long as every name stays in it.
				entry.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				entry.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				entry.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				entry.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				entry.tagDate = cursor.getString(cursor.getColumnIndex("TAG_DATE"));
				entry.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				entry.anchorId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				entry.type = cursor.getInt(cursor.getColumnIndex("TAG_TYPE"));
				entry.imagePath = cursor.getString(cursor.getColumnIndex("IMG_SRC"));
				// An image's caption is its alt text; a table's is its caption.
				entry.caption = cursor.getString(cursor.getColumnIndex(type == 1 ? "IMG_ALT" : "TABLE_CAPTION"));
				entry.tableHtml = cursor.getString(cursor.getColumnIndex("TABLE_HTML"));
				entry.tablePagePath = cursor.getString(cursor.getColumnIndex("TABLE_URL"));
				entry.headHtml = cursor.getString(cursor.getColumnIndex("HTML_HEAD"));
				// page is the page within the spine and pageOffset the spine's first page, as
				// assignElementPages stores them.
				entry.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				entry.pageOffset = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				entry.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				// synced holds the raw SEND_YN text.
				entry.synced = cursor.getString(cursor.getColumnIndex("SEND_YN"));
				entryList.add(entry);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Stores the images or tables found while paginating one spine, each on the page its element
	 * position falls on. elementPos[offset + j] is entries[j]'s position, from the same position
	 * list as the spine's TOC entries and measured the same way: against the width in vertical
	 * books (format 3), otherwise against the height. The page is counted within the spine, and
	 * spineDistance is the spine's first page. Rows are keyed by the book's current layout
	 * (readerType is the reader the positions were measured for); a row already there for the
	 * same anchor is replaced. A failing row rolls back the batch.
	 */
	public void assignElementPages(ArrayList<ImageTableEntry> entries, int offset, int spineDistance,
			String[] elementPos, int screenWidth, int screenHeight, BookInfo bookInfo, int readerType) {
		SQLiteDatabase db = DbHelper.getInstance(context);
		try {
			// One transaction covers the whole spine's batch, so either every entry's row is
			// written or none is.
			db.beginTransaction();
			for (int j = 0; j < entries.size(); j++) {
				ImageTableEntry entry = entries.get(j);
				// Example for a book that is not vertical, on a 1080x1920 screen: positions are
				// measured against 1920. With EPUB format 3 they would be measured against 1080.
				int size = (bookInfo.epubFormat == 3) ? screenWidth : screenHeight;
				// elementPos needs at least offset + entries.size() items; a shorter array throws
				// here and the batch is discarded.
				entry.page = ReaderUtil.parsePageCount(elementPos[offset + j], size);
				// These fields are set on the caller's entry objects before the insert, so the
				// entries keep the new page, offset and 'Y' even when the transaction is later
				// rolled back.
				entry.pageOffset = spineDistance;
				entry.completeYn = "Y";
				// INSERT OR REPLACE deletes a conflicting row before inserting, so on a replaced
				// row the columns not listed here, such as DELETE_YN and SEND_YN, take their
				// defaults again. The caption goes to IMG_ALT for images and to TABLE_CAPTION for
				// tables, mirroring how loadEntries reads it back.
				db.execSQL(" INSERT OR REPLACE INTO TAG_LIST (COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, TAG_DATE, "
						+ " TOC_TEXT, ANCHORNODE_ID, FOCUSNODE_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, "
						+ " LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, EPUB_FORMAT, TAG_TYPE, IMG_SRC, IMG_ALT, "
						+ " TABLE_HTML, TABLE_CAPTION, TABLE_URL, HTML_HEAD, PAGE, DISTANCE_PAGE, COMPLETE_YN) "
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y') ",
						new Object[] { entry.companyId, entry.loginId, entry.bookId, entry.spineIndex,
								ReaderUtil.currentTimestampUtc(), entry.tocText, entry.anchorId, entry.focusNodeId,
								bookInfo.screenOrientation, bookInfo.pageSpread, bookInfo.fontSize,
								bookInfo.lineHeight, bookInfo.fontType, bookInfo.textAlign, bookInfo.epubFormat,
								entry.type, entry.imagePath, entry.type == 1 ? entry.caption : "",
								entry.tableHtml, entry.type == 2 ? entry.caption : "", entry.tablePagePath,
								entry.headHtml, entry.page, entry.pageOffset });
			}
			// endTransaction commits only because success is marked here, after the loop; without
			// this call every row of the batch is discarded.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes the entry from the lists: its rows for every layout are flagged deleted and marked
	 * for the next sync, as the bookmark and pen stores do for rows already sent.
	 */
	public void deleteEntry(ImageTableEntry entry) {
		SQLiteDatabase db = DbHelper.getInstance(context);
		try {
			db.beginTransaction();
			// Rows are matched by company, book, spine and anchor only, so rows of every login go
			// as well. UPDATE_DATE gets the current UTC time and COL_1 the login id stored in
			// preferences.
			db.execSQL(" UPDATE TAG_LIST SET DELETE_YN = 'Y', SEND_YN = 'N', UPDATE_DATE = ?, COL_1 = ? "
					+ " WHERE COMPANY_ID = ? AND BOOK_ID = ? AND SPINE_INDEX = ? AND ANCHORNODE_ID = ? ",
					new Object[] { ReaderUtil.currentTimestampUtc(), PreferenceStore.getLoginId(context),
							entry.companyId, entry.bookId, entry.spineIndex, entry.anchorId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}
}
