/*
 * Data access for the FONT_FAMILY_LIST table: counting imported fonts, choosing the next free font
 * ID inside a language's ID range, and reading, inserting, updating and deleting font rows. Each
 * method takes the shared database from DbHelper.getInstance and opens and closes its own cursor
 * or transaction, so calls need no particular order. File names, fallbacks and the four style
 * paths are passed through DrmUtil.encryptText on every write and DrmUtil.decryptText on every
 * read, so the two directions must stay paired. The FONT_ID ranges in FontLangType tie
 * getNextFontId and listFontFamilies to the same language partition.
 */
package com.calrovio.epub.reader.font;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.util.DrmUtil;

import java.util.ArrayList;

public class FontFamilyDao {
	/**
	 * Used only to reach the shared database through DbHelper.getInstance.
	 */
	private Context context;

	public FontFamilyDao(Context context) {
		this.context = context;
	}
	
	/**
	 * インポートフォント数の取得
	 */
	public int countImportedFonts() {
		// Any failure, including a query error or a missing column, falls through to the catch and
		// reports zero rather than throwing.
		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cur = null;
		int count = 0;
		String sql = "";

		try {
			// Imported rows are told apart by SOURCE_TYPE holding the ordinal of LoadType.IMPORT,
			// so reordering LoadType changes which stored rows match.
			sql = "SELECT COUNT(*) AS IMPORTED_FONT_COUNT "
					+ "FROM FONT_FAMILY_LIST "
					+ "WHERE SOURCE_TYPE = "+LoadType.IMPORT.ordinal()+" ";
						
			cur = db.rawQuery(sql, null);
			cur.moveToFirst();
			count = cur.getInt(cur.getColumnIndex("IMPORTED_FONT_COUNT"));

		} catch (Exception e) {
			count = 0;
			
		} finally {
			if ( cur != null ) {
				cur.close();	
			}
		}
		
		return count;
	}

	/**
	 * 次のフォントIDを取得
	 */
	public int getNextFontId(FontLangType lang) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		// Stays -1 when lang is null or when the query throws before a value is read.
		int fontId = -1;

		if (lang == null) {
			return fontId;
		}

		db = DbHelper.getInstance(context);

		try {
			// MAX over an empty range yields NULL, which the cursor reads back as 0; the branch
			// below turns that 0 into the first ID of the range.
			String sql = " SELECT MAX(FONT_ID) AS LAST_FONT_ID "
					+ " FROM FONT_FAMILY_LIST "
					+ " WHERE FONT_ID BETWEEN " + lang.minId + " AND "
					+ lang.maxId + " ";

			cur = db.rawQuery(sql, null);

			if ( cur.moveToFirst()) {
				fontId = cur.getInt(cur.getColumnIndex("LAST_FONT_ID"));	
			}
			
			// Example: for a range with minId 100 whose highest stored ID is 104, this returns
			// 105; with no rows in the range it returns 101, one past minId. For UNKNOWN an empty
			// range gives 0 + 1 = 1.
			if ( fontId == 0 && lang != FontLangType.UNKNOWN ) {
				fontId = lang.minId + 1;	
			} else {
				fontId++;
			}

		} catch (Exception e) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return fontId;
	}

	/**
	 * フォント情報を取得します。
	 */
	public FontFamily getFontFamily(int fontId) {
		FontFamily fontFamily = null;

		// IDs of zero or below are never looked up, and null is returned for them.
		if (fontId > 0) {
			Cursor cur = DbHelper.getInstance(context)
					.rawQuery(" SELECT FONT_NAME, "
							+ "DISPLAY_NAME, "
							+ "ZIP_FILE_NAME, "
							+ "FALLBACKS, "
							+ "NORMAL_URI, "
							+ "NORMAL_HASH, "
							+ "BOLD_URI, "
							+ "BOLD_HASH, "
							+ "ITALIC_URI, "
							+ "ITALIC_HASH, "
							+ "BOLD_ITALIC_URI, "
							+ "BOLD_ITALIC_HASH, "
							+ "SOURCE_TYPE "
							+ " FROM FONT_FAMILY_LIST "
							+ " WHERE FONT_ID = "
							+ fontId + " ", null);

			// The FONT_NAME column goes into displayName and DISPLAY_NAME into originalName, and
			// each *_HASH column goes into the matching *Size field; insert, update and the list
			// read use the same mapping.
			if (cur != null && cur.moveToFirst()) {
				try {
					fontFamily = new FontFamily();
					fontFamily.langId = fontId;
					fontFamily.displayName = cur.getString(cur
							.getColumnIndex("FONT_NAME"));
					fontFamily.originalName = cur.getString(cur
							.getColumnIndex("DISPLAY_NAME"));
					fontFamily.fileName = DrmUtil.decryptText(cur.getString(cur
							.getColumnIndex("ZIP_FILE_NAME")));
					fontFamily.setFallbackFontFamily(DrmUtil.decryptText(cur
							.getString(cur.getColumnIndex("FALLBACKS"))));

					fontFamily.defaultPath = DrmUtil.decryptText(cur
							.getString(cur.getColumnIndex("NORMAL_URI")));
					fontFamily.defaultSize = cur.getLong(cur
							.getColumnIndex("NORMAL_HASH"));
					fontFamily.boldPath = DrmUtil.decryptText(cur.getString(cur
							.getColumnIndex("BOLD_URI")));
					fontFamily.boldSize = cur.getLong(cur
							.getColumnIndex("BOLD_HASH"));
					fontFamily.italicPath = DrmUtil.decryptText(cur
							.getString(cur.getColumnIndex("ITALIC_URI")));
					fontFamily.italicSize = cur.getLong(cur
							.getColumnIndex("ITALIC_HASH"));
					fontFamily.boldItalicPath = DrmUtil.decryptText(cur
							.getString(cur.getColumnIndex("BOLD_ITALIC_URI")));
					fontFamily.boldItalicSize = cur.getLong(cur
							.getColumnIndex("BOLD_ITALIC_HASH"));
					// SOURCE_TYPE is stored as an ordinal, so it indexes LoadType.values()
					// directly. An exception part-way through leaves the partly filled object to
					// be returned.
					fontFamily.source = LoadType.values()[cur.getInt(cur
							.getColumnIndex("SOURCE_TYPE"))];
				} catch (Exception e) {

				}
			}

			if ( cur != null ) {
				cur.close();	
			}
		}

		return fontFamily;
	}

	/**
	 * フォント情報を更新します。
	 */
	public ResultCode updateFontFamily(int fontId, FontFamily fontFamily) {
		ResultCode resultCode = ResultCode.FAIL;
		SQLiteDatabase db = null;
		String sql = "";

		// A null family is the only case rejected before touching the database.
		if (fontFamily == null) {
			return resultCode;
		}

		resultCode = ResultCode.SUCCESS;
		db = DbHelper.getInstance(context);

		// 文字列の値はバインド引数で渡す
		sql = " UPDATE FONT_FAMILY_LIST "
				+ " SET"
				+ "\tFONT_ID = "
				+ fontFamily.langId
				+ ", "
				+ "\t\tFONT_NAME = ?, "
				+ "\t\tDISPLAY_NAME = ?, "
				+ "\t\tZIP_FILE_NAME = ?, "
				+ "\t\tFALLBACKS = ?, "
				+ "\t\tNORMAL_URI = ?, "
				+ "\t\tNORMAL_HASH = "
				+ fontFamily.defaultSize
				+ ", "
				+ "\t\tBOLD_URI = ?, "
				+ "\t\tBOLD_HASH = "
				+ fontFamily.boldSize
				+ ", "
				+ "\t\tITALIC_URI = ?, "
				+ "\t\tITALIC_HASH = "
				+ fontFamily.italicSize
				+ ", "
				+ "\t\tBOLD_ITALIC_URI = ?, "
				+ "\t\tBOLD_ITALIC_HASH = "
				+ fontFamily.boldItalicSize
				+ ", "
				+ "\t\tSOURCE_TYPE = " + fontFamily.source.ordinal() + " "
				+ " WHERE FONT_ID = " + fontId + " ";
		// Order must match the eight placeholders in the SQL above, from FONT_NAME through
		// BOLD_ITALIC_URI.
		Object[] bindArgs = new Object[] {
				fontFamily.displayName,
				fontFamily.originalName,
				DrmUtil.encryptText(fontFamily.fileName),
				DrmUtil.encryptText(fontFamily.getFallbackFontFamily()),
				DrmUtil.encryptText(fontFamily.defaultPath),
				DrmUtil.encryptText(fontFamily.boldPath),
				DrmUtil.encryptText(fontFamily.italicPath),
				DrmUtil.encryptText(fontFamily.boldItalicPath) };
		// SUCCESS is kept whenever execSQL does not throw, even if no row has FONT_ID equal to
		// fontId.
		try {
			db.beginTransaction();
			db.execSQL(sql, bindArgs);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			resultCode = ResultCode.FAIL;

		} finally {
			if (db != null) {
				// Without setTransactionSuccessful having run, ending the transaction rolls the
				// update back.
				db.endTransaction();
			}
		}

		return resultCode;
	}

	/**
	 * フォント情報を登録します。
	 */
	public ResultCode insertFontFamily(FontFamily fontFamily) {
		ResultCode resultCode = ResultCode.FAIL;
		SQLiteDatabase db = null;

		if (fontFamily == null) {
			return resultCode;
		}

		resultCode = ResultCode.SUCCESS;
		db = DbHelper.getInstance(context);
		// The helper reads the table's columns, so the indexes looked up below follow the table
		// definition rather than a fixed order.
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "FONT_FAMILY_LIST");

		try {
			db.beginTransaction();

			int fFontId = insertHelper.getColumnIndex("FONT_ID");

			int fName = insertHelper.getColumnIndex("FONT_NAME");
			int fDisplayName = insertHelper.getColumnIndex("DISPLAY_NAME");
			int fZipFileName = insertHelper.getColumnIndex("ZIP_FILE_NAME");
			int fFallbacks = insertHelper.getColumnIndex("FALLBACKS");
			int fNormalUri = insertHelper.getColumnIndex("NORMAL_URI");
			int fNormalHash = insertHelper.getColumnIndex("NORMAL_HASH");
			int fBoldUri = insertHelper.getColumnIndex("BOLD_URI");
			int fBoldHash = insertHelper.getColumnIndex("BOLD_HASH");
			int fItalicUri = insertHelper.getColumnIndex("ITALIC_URI");
			int fItalicHash = insertHelper.getColumnIndex("ITALIC_HASH");
			int fBoldItalicUri = insertHelper.getColumnIndex("BOLD_ITALIC_URI");
			int fBoldItalicHash = insertHelper
					.getColumnIndex("BOLD_ITALIC_HASH");
			int fSourceType = insertHelper.getColumnIndex("SOURCE_TYPE");

			// Starts a fresh row; every bind after this belongs to that row until execute runs.
			insertHelper.prepareForInsert();
			insertHelper.bind(fFontId, fontFamily.langId);
			insertHelper.bind(fName, fontFamily.displayName);
			insertHelper.bind(fDisplayName, fontFamily.originalName);
			insertHelper.bind(fZipFileName,
					DrmUtil.encryptText(fontFamily.fileName));
			insertHelper.bind(fFallbacks,
					DrmUtil.encryptText(fontFamily.getFallbackFontFamily()));
			insertHelper.bind(fNormalUri,
					DrmUtil.encryptText(fontFamily.defaultPath));
			insertHelper.bind(fNormalHash, fontFamily.defaultSize);
			insertHelper.bind(fBoldUri,
					DrmUtil.encryptText(fontFamily.boldPath));
			insertHelper.bind(fBoldHash, fontFamily.boldSize);
			insertHelper.bind(fItalicUri,
					DrmUtil.encryptText(fontFamily.italicPath));
			insertHelper.bind(fItalicHash, fontFamily.italicSize);
			insertHelper.bind(fBoldItalicUri,
					DrmUtil.encryptText(fontFamily.boldItalicPath));
			insertHelper.bind(fBoldItalicHash, fontFamily.boldItalicSize);
			insertHelper.bind(fSourceType, fontFamily.source.ordinal());

			// execute returns the new row ID, or a negative value when the insert fails.
			long rowId = insertHelper.execute();

			// A row ID below 1 counts as failure, and skipping setTransactionSuccessful makes
			// endTransaction roll back.
			if ((int) rowId < 1) {
				resultCode = ResultCode.FAIL;

			} else {
				db.setTransactionSuccessful();
			}

		} catch (Exception e) {
			resultCode = ResultCode.FAIL;

		} finally {
			// The helper is closed before the transaction ends, on success and failure alike.
			if (insertHelper != null) {
				insertHelper.close();
			}
			if (db != null) {
				db.endTransaction();
			}
		}

		return resultCode;
	}

	/**
	 * ハッシュ値が既に使用中かどうかを取得します。使用中ならtrue、未使用ならfalse
	 */
	public boolean hasHashInUse(long hashcode) {
		// The result is true when any of the four style hash columns holds the given value in any
		// row, and false when none does or the query fails.
		boolean validUri = true;
		Cursor cur = null;

		SQLiteDatabase db = DbHelper.getInstance(context);

		String sql = " SELECT COUNT(*) AS CNT"
				+ " FROM FONT_FAMILY_LIST "
				+ " WHERE NORMAL_HASH = "
				+ hashcode
				+ " "
				+ "\tOR BOLD_HASH = "
				+ hashcode
				+ " "
				+ "\tOR ITALIC_HASH = "
				+ hashcode
				+ "\tOR BOLD_ITALIC_HASH = " + hashcode;

		try {
			cur = db.rawQuery(sql, null);
			cur.moveToFirst();

			// COUNT(*) always yields one row, so this branch only covers a cursor that could not
			// move to a first row.
			if (cur.isAfterLast()) {
				validUri = false;
			} else {
				int countValue = cur.getInt(cur.getColumnIndex("CNT"));
				if (countValue > 0) {
					validUri = true;
				} else {
					validUri = false;
				}
			}

		} catch (Exception e) {
			validUri = false;

		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return validUri;
	}

	/**
	 * フォント情報を削除します。
	 */
	public ResultCode deleteFontFamily(int fontId) {
		// Reported as SUCCESS even when no row matched fontId, because only a thrown exception
		// changes it.
		ResultCode resultCode = ResultCode.SUCCESS;
		SQLiteDatabase db = DbHelper.getInstance(context);

		String sql = "DELETE FROM FONT_FAMILY_LIST WHERE FONT_ID = " + fontId
				+ " ";

		try {
			db.beginTransaction();
			db.execSQL(sql);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			resultCode = ResultCode.FAIL;

		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}

		return resultCode;
	}

	/**
	 * フォント一覧を取得します。
	 */
	public ArrayList<FontFamily> listFontFamilies(FontLangType fontLangType) {
		// A null language returns null, while a language with no rows returns an empty list, so
		// callers must handle both.
		ArrayList<FontFamily> fontFamilies = null;

		if (fontLangType == null) {
			return fontFamilies;
		}

		SQLiteDatabase db = DbHelper.getInstance(context);
		fontFamilies = new ArrayList<FontFamily>();

		// Rows are limited to the language's ID range and ordered by FONT_ID, the same range
		// getNextFontId draws from.
		Cursor cur = db.rawQuery(
				" SELECT FONT_ID, "
						+ "FONT_NAME, "
						+ "DISPLAY_NAME, "
						+ "ZIP_FILE_NAME, "
						+ "FALLBACKS, "
						+ "NORMAL_URI, "
						+ "NORMAL_HASH, "
						+ "BOLD_URI, "
						+ "BOLD_HASH, "
						+ "ITALIC_URI, "
						+ "ITALIC_HASH, "
						+ "BOLD_ITALIC_URI, "
						+ "BOLD_ITALIC_HASH, "
						+ "SOURCE_TYPE "
						+ " FROM FONT_FAMILY_LIST "
						+ " WHERE FONT_ID BETWEEN "
						+ fontLangType.minId
						+ " AND "
						+ fontLangType.maxId
						+ " "
						+ " ORDER BY FONT_ID ",
				null);

		cur.moveToFirst();

		if (cur.getCount() > 0) {
			// Column indexes are looked up once and reused for every row.
			int fFontId = cur.getColumnIndex("FONT_ID");

			int fName = cur.getColumnIndex("FONT_NAME");
			int fDisplayName = cur.getColumnIndex("DISPLAY_NAME");
			int fZipFileName = cur.getColumnIndex("ZIP_FILE_NAME");
			int fFallbacks = cur.getColumnIndex("FALLBACKS");
			int fNormalUri = cur.getColumnIndex("NORMAL_URI");
			int fNormalHash = cur.getColumnIndex("NORMAL_HASH");
			int fBoldUri = cur.getColumnIndex("BOLD_URI");
			int fBoldHash = cur.getColumnIndex("BOLD_HASH");
			int fItalicUri = cur.getColumnIndex("ITALIC_URI");
			int fItalicHash = cur.getColumnIndex("ITALIC_HASH");
			int fBoldItalicUri = cur.getColumnIndex("BOLD_ITALIC_URI");
			int fBoldItalicHash = cur.getColumnIndex("BOLD_ITALIC_HASH");
			int fSourceType = cur.getColumnIndex("SOURCE_TYPE");

			while (!cur.isAfterLast()) {
				try {
					FontFamily fontFamily = new FontFamily();

					fontFamily.langId = cur.getInt(fFontId);
					fontFamily.displayName = cur.getString(fName);
					fontFamily.originalName = cur.getString(fDisplayName);
					fontFamily.fileName = DrmUtil.decryptText(cur
							.getString(fZipFileName));
					fontFamily.setFallbackFontFamily(DrmUtil.decryptText(cur
							.getString(fFallbacks)));
					fontFamily.defaultPath = DrmUtil.decryptText(cur
							.getString(fNormalUri));
					fontFamily.defaultSize = cur.getLong(fNormalHash);
					fontFamily.boldPath = DrmUtil.decryptText(cur
							.getString(fBoldUri));
					fontFamily.boldSize = cur.getLong(fBoldHash);
					fontFamily.italicPath = DrmUtil.decryptText(cur
							.getString(fItalicUri));
					fontFamily.italicSize = cur.getLong(fItalicHash);
					fontFamily.boldItalicPath = DrmUtil.decryptText(cur
							.getString(fBoldItalicUri));
					fontFamily.boldItalicSize = cur.getLong(fBoldItalicHash);
					fontFamily.source = LoadType.values()[cur
							.getInt(fSourceType)];

					// Added last, so a row whose mapping throws is left out while the others are
					// kept.
					fontFamilies.add(fontFamily);

				} catch (Exception e) {

				} finally {
					// Advancing in finally keeps the loop moving past a row that threw, so one bad
					// row cannot stall the loop.
					cur.moveToNext();
				}
			}
		}

		if ( cur != null ) {
			cur.close();
		}

		return fontFamilies;
	}
}
