/*
 * Collects the current user's unsent reading positions, bookmarks and pens into one sync XML
 * document. getSyncData reads the company and login ids once and writes the header. It then runs
 * one query per kind through appendRows, which maps each row's first four columns to the entry's
 * keys and the next ten to its data values. Entries come out grouped by kind in that order, each
 * group sorted by its date column. Rows are only read here, so their SEND_YN stays 'N'. When no
 * row was appended, the builder is left unfinished and an empty string is returned.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.store.cover.SyncXmlBuilder;

/**
 * Builds the upload for StoreApi.requestNewContent from the local database: every row of the current
 * company and login whose SEND_YN is still 'N' (written or changed since the last sync), as one
 * &lt;sync&gt; entry of the SyncXmlBuilder document.
 *
 * Each entry carries the book id, createdt (the row's key date), sourcedt (its UPDATE_DATE, or
 * READ_DATE for a book), kind and gubn (the row's DELETE_YN, 'N' for a book), and ten data values:
 * kind 1, reading position (BOOK_LIST): NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_PAGE, NOW_TOTAL_PAGE,
 * ANCHORNODE_ID, ANCHOROFFSET_VALUE, FOCUSNODE_ID, FOCUSOFFSET_VALUE, NOW_EPUB_FORMAT, COL_3;
 * kind 2, bookmark (BOOKMARK_LIST): SPINE_INDEX, TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID,
 * ANCHOROFFSET_VALUE, FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2, COL_3, "";
 * kind 3, pen (PEN_LIST): SPINE_INDEX, TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, MEMO_DATE,
 * ANCHORNODE_ID, ANCHOROFFSET_VALUE, FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2.
 */
public class DbBookSync implements BookSync {

	public static final String KIND_READ = "1";
	public static final String KIND_BOOKMARK = "2";
	public static final String KIND_PEN = "3";

	protected Context context;

	public DbBookSync(Context context) {
		this.context = context;
	}

	@Override
	public String getSyncData() {
		SQLiteDatabase db = DbHelper.getInstance(context);
		// The order matches the two placeholders of every query: COMPANY_ID first, LOGIN_ID
		// second.
		String[] keys = { PreferenceStore.getCompanyId(context), PreferenceStore.getLoginId(context) };
		SyncXmlBuilder builder = new SyncXmlBuilder();
		// The header gets the login id after DrmUtil.decryptText, while the queries bind the
		// stored value as it is; both forms come from the same preference.
		builder.appendHeader(DrmUtil.decryptText(keys[1]), DeviceUtils.getDeviceUuid(context));

		// count adds up the rows of all three kinds, so the empty case can be decided after the
		// last query.
		int count = appendRows(db, builder, KIND_READ,
				" SELECT BOOK_ID, READ_DATE AS CREATE_DT, READ_DATE AS SOURCE_DT, 'N' AS GUBN, "
				+ " NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_PAGE, NOW_TOTAL_PAGE, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
				+ " FOCUSNODE_ID, FOCUSOFFSET_VALUE, NOW_EPUB_FORMAT, COL_3 "
				+ " FROM BOOK_LIST WHERE COMPANY_ID = ? AND LOGIN_ID = ? AND SEND_YN = 'N' ORDER BY READ_DATE ", keys);
		// Bookmarks send DELETE_YN as gubn, so a deleted bookmark still goes out as an entry with
		// 'Y'. The literal '' column pads the row to the ten data values appendRows expects.
		count += appendRows(db, builder, KIND_BOOKMARK,
				" SELECT BOOK_ID, BOOKMARK_DATE AS CREATE_DT, UPDATE_DATE AS SOURCE_DT, DELETE_YN AS GUBN, "
				+ " SPINE_INDEX, TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
				+ " FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2, COL_3, '' AS NONE "
				+ " FROM BOOKMARK_LIST WHERE COMPANY_ID = ? AND LOGIN_ID = ? AND SEND_YN = 'N' ORDER BY BOOKMARK_DATE ", keys);
		// Pens fill all ten data columns themselves, with MEMO_DATE as the fifth value.
		count += appendRows(db, builder, KIND_PEN,
				" SELECT BOOK_ID, PEN_DATE AS CREATE_DT, UPDATE_DATE AS SOURCE_DT, DELETE_YN AS GUBN, "
				+ " SPINE_INDEX, TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, MEMO_DATE, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
				+ " FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2 "
				+ " FROM PEN_LIST WHERE COMPANY_ID = ? AND LOGIN_ID = ? AND SEND_YN = 'N' ORDER BY PEN_DATE ", keys);

		// Returning before finish() keeps the BookSync contract of "" for nothing to upload; a
		// document holding only the header is never returned.
		if (count == 0) {
			return "";
		}
		builder.finish();
		return builder.getXml().toString();
	}

	/**
	 * Appends one sync entry per row of the query, whose columns are BOOK_ID, CREATE_DT,
	 * SOURCE_DT, GUBN and then the ten data values. Returns the number of rows appended.
	 */
	private static int appendRows(SQLiteDatabase db, SyncXmlBuilder builder, String kind, String sql, String[] args) {
		int count = 0;
		Cursor cursor = null;
		try {
			// If rawQuery or any row throws, the catch below ends this kind early. Entries already
			// appended stay in the builder and in the returned count, and the cursor is still
			// closed.
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				// Columns 4 to 13 become data[0] to data[9]; every query selects exactly fourteen
				// columns, so the index stays in range for all three kinds.
				String[] data = new String[10];
				for (int i = 0; i < data.length; i++) {
					data[i] = text(cursor, 4 + i);
				}
				builder.appendSync(text(cursor, 0), text(cursor, 1), text(cursor, 2), kind, text(cursor, 3),
						data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9]);
				count++;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/** The column as text; NULL becomes "". */
	private static String text(Cursor cursor, int column) {
		String value = cursor.getString(column);
		return value == null ? "" : value;
	}
}
