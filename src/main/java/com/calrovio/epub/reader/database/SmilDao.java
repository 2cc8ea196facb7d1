/*
 * Reads media rows from the SMIL_LIST table of the database returned by DbHelper.getInstance,
 * always filtered by company, login and book id, and turns them into MediaFragment objects. The
 * objects are appended to lists the caller passes in, and nothing is cleared first. Two count
 * methods report whether a book has any rows or any 'seq' rows. The load methods fill lists for
 * one or two spine positions, for all 'seq' entries, or for the clips of one spine. Each method
 * swallows exceptions and closes its cursor in finally, so a failed query gives a zero count or a
 * partly filled list instead of an error.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.SpineItem;

import java.util.ArrayList;

/**
 * Keeps only a Context, used to reach the database helper and, in loadSpineItems, the stored
 * company and login ids.
 */
public class SmilDao {

	// Fields.
	private Context context;



	// Constructors.
	public SmilDao(Context context) {

		super();
		this.context = context;

	}



	// 스마일 데이터 보유 여부(COUNT)를 확인한다.
	public int countSmilEntries(String companyId, String loginId, String bookId) {

		// 변수 선언.
		int retVal = 0;

		SQLiteDatabase db       = null;
		Cursor         cursor   = null;

		String         sql      = "";
		// String.valueOf turns a null id into the text "null", so it is bound as that string
		// rather than SQL NULL.
		String[]       args     = new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(bookId) };



		db = DbHelper.getInstance(context);

		sql  = " SELECT  COUNT(*) AS CNT " ;
		sql += " FROM SMIL_LIST " ;
		sql += " WHERE COMPANY_ID = ? " ;
		sql += " AND LOGIN_ID = ? " ;
		sql += " AND BOOK_ID = ? " ;

		try {

			cursor = db.rawQuery(sql, args);

			cursor.moveToFirst();
			// COUNT(*) yields one row even when nothing matches, so an unmatched book returns 0
			// here; 0 is also returned when the query throws.
			if(!cursor.isAfterLast()) {

				retVal = cursor.getInt(cursor.getColumnIndex("CNT"));

			}

		} catch(Exception ex) {

		} finally {

			if(cursor != null)
				cursor.close();

		}

		// 값 반환.
		return retVal;

	}

	// Spine 파일 내 스마일 정보 레코드셋 Loading
	public void loadSpineItems(ArrayList medialist, String bookId, int prevSpineIndex, int currSpineIndex) {

		// 변수 선언.
		SQLiteDatabase db        = null;
		Cursor         cursor    = null;

		String         sql       = "";
		String         checkSql  = "";
		StringBuilder  sb        = null;
		int            smilIdx   = 0;

		db = DbHelper.getInstance(context);

		// 회사 / 사용자
		String companyId = PreferenceStore.getCompanyId(context);
		String loginId   = PreferenceStore.getLoginId(context);

		String[] args = new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(bookId) };


		sb = new StringBuilder();
		// The LEFT OUTER JOIN from a derived table of spine indexes keeps every requested spine
		// even with no SMIL rows, filling placeholders -9, '', 0, 1000 and ''.
		sb.append(" SELECT CASE WHEN B.SMIL_INDEX IS NULL THEN -9 ELSE B.SMIL_INDEX END AS SMIL_INDEX, ");
		sb.append(" \t   A.SPINE_INDEX, ");
		sb.append(" \t   CASE WHEN B.FRAGMENT_ID IS NULL THEN '' ELSE B.FRAGMENT_ID END AS FRAGMENT_ID, ");
		sb.append(" \t   CASE WHEN B.CLIP_BEGIN IS NULL THEN 0 ELSE B.CLIP_BEGIN END AS CLIP_BEGIN, ");
		sb.append(" \t   CASE WHEN B.CLIP_END IS NULL THEN 1000 ELSE B.CLIP_END END AS CLIP_END, ");
		sb.append(" \t   CASE WHEN B.MEDIA_SRC IS NULL THEN '' ELSE B.MEDIA_SRC END AS MEDIA_SRC ");
		sb.append(" FROM ( ");

		// Picks the spine set: prev < 0 gives only curr, curr < 0 gives only prev, otherwise both,
		// e.g. prev 3 and curr 4 give rows 3 and 4 via UNION ALL.
		if(prevSpineIndex < 0) {
			sb.append(" \tSELECT " + currSpineIndex + " AS SPINE_INDEX ");

		} else {
			if (currSpineIndex < 0) {

				sb.append(" \tSELECT " + prevSpineIndex + " AS SPINE_INDEX ");

			} else {

				sb.append(" \tSELECT " + prevSpineIndex + " AS SPINE_INDEX ");
				sb.append(" \tUNION ALL ");
				sb.append(" \tSELECT " + currSpineIndex + " AS SPINE_INDEX ");

			}
		}

		sb.append(" \t) A ");
		sb.append(" LEFT OUTER JOIN SMIL_LIST B ");
		sb.append(" ON A.SPINE_INDEX = B.SPINE_INDEX ");
		sb.append(" AND B.COMPANY_ID = ? ");
		sb.append(" AND B.LOGIN_ID = ? ");
		sb.append(" AND B.BOOK_ID = ? ");

		// The same spine filter is repeated inside the ON clause, so it narrows which B rows match
		// without dropping any A row.
		if(prevSpineIndex < 0) {
			sb.append(" AND B.SPINE_INDEX = " + currSpineIndex + " ");

		} else {
			if (currSpineIndex < 0) {

				sb.append(" AND B.SPINE_INDEX = " + prevSpineIndex + " ");

			} else {

				sb.append(" AND B.SPINE_INDEX IN (" + prevSpineIndex + ", " + currSpineIndex + ") ");

			}
		}

		// SMIL_INDEX here resolves to the output alias, so a placeholder -9 row sorts ahead of
		// real rows within its spine.
		sb.append(" ORDER BY A.SPINE_INDEX ASC , SMIL_INDEX ASC ");
		sql = sb.toString();

		// Smil 레코드 보유 여부 확인용
		sb = new StringBuilder();
		sb.append(" SELECT SMIL_INDEX ");
		sb.append(" FROM SMIL_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND LOGIN_ID = ? ");
		sb.append(" AND BOOK_ID = ? ");
		sb.append(" LIMIT 1 OFFSET 0 ");
		checkSql = sb.toString();

		try {

			cursor = db.rawQuery(checkSql, args);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {

				// The check cursor is closed before the variable is reused, so finally only has to
				// close the second cursor.
				cursor.close();

				// Smil 레코드셋 주요 정보 불러오기
				cursor = db.rawQuery(sql, args);
				cursor.moveToFirst();

				// smilIndex becomes a running position across both spines, not the stored
				// SMIL_INDEX; e.g. 2 rows for spine 3 and 1 for spine 4 give 0, 1, 2.
				smilIdx = -1;

				while (!cursor.isAfterLast()) {


					++smilIdx;

					MediaFragment mediaFragment = new MediaFragment();

					mediaFragment.smilIndex = smilIdx;
					mediaFragment.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));

					mediaFragment.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
					mediaFragment.clipBegin = cursor.getLong(cursor.getColumnIndex("CLIP_BEGIN"));
					mediaFragment.clipEnd = cursor.getLong(cursor.getColumnIndex("CLIP_END"));
					mediaFragment.mediaSrc = cursor.getString(cursor.getColumnIndex("MEDIA_SRC"));

					medialist.add(mediaFragment);

					cursor.moveToNext();

				}
			}
		} catch (Exception e) {

		} finally {

			if (cursor != null)
				cursor.close();

		}

	}

	// 전체 Spine 아이템별 Smil 정보 중 <seq>만 불러온다.
	public void loadSeqEntries(ArrayList seqItems, String companyID, String loginID, String bookID) {

		// 변수 선언.
		SQLiteDatabase db        = null;
		Cursor         cursor    = null;

		String         sql       = "";
		StringBuilder  sb        = null;

		db = DbHelper.getInstance(context);

		// 회사 / 사용자
		String companyId = companyID;
		String loginId   = loginID;

		String[] args = new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(bookID) };

		sb = new StringBuilder();
		sb.append(" SELECT  SPINE_INDEX, SMIL_INDEX, FRAGMENT_ID ");
		sb.append(" FROM SMIL_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND LOGIN_ID = ? ");
		sb.append(" AND BOOK_ID = ? ");
		// Only rows tagged 'seq' are read, in stored SMIL_INDEX order.
		sb.append(" AND TAG_NAME = 'seq' ");
		sb.append(" ORDER BY SMIL_INDEX ");
		sql = sb.toString();

		try {

			// 시퀀스 정보 불러오기
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();

			while(!cursor.isAfterLast()) {

				MediaFragment mediaFragment = new MediaFragment();

				mediaFragment.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				mediaFragment.smilIndex = cursor.getInt(cursor.getColumnIndex("SMIL_INDEX"));

				String tmp = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				// Splits on the last '#': "a/b.xhtml#p1" gives path "a/b.xhtml" and fragmentId
				// "p1"; with no '#', only path is set. A null FRAGMENT_ID throws, ending the loop
				// and keeping the items already added.
				int underSoreIndex = tmp.lastIndexOf("#");

				if(underSoreIndex == -1) {
					mediaFragment.path = tmp;

				} else {
					mediaFragment.path = tmp.substring(0, underSoreIndex);
					mediaFragment.fragmentId = tmp.substring(underSoreIndex+1, tmp.length());
				}

				seqItems.add(mediaFragment);

				cursor.moveToNext();

			}
		} catch (Exception ex) {

		} finally {

			if(cursor != null)
				cursor.close();

		}

	}


	// Spine Index 별 Smil 정보 세부 정보를 불러온다.
	public void loadSpineClips(ArrayList clipsItems, String companyID, String loginID, String bookID, int currSpineIndex, String identifier, ArrayList spineItems) {

		// 변수 선언.
		SQLiteDatabase db        = null;
		Cursor         cursor    = null;

		String         sql       = "";
		StringBuilder  sb        = null;

		db = DbHelper.getInstance(context);

		// 회사 / 사용자
		String companyId = companyID;
		String loginId   = loginID;

		String[] args = new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(bookID) };

		sb = new StringBuilder();
		sb.append(" SELECT  SMIL_INDEX, FRAGMENT_ID, CLIP_BEGIN, CLIP_END, MEDIA_SRC, TAG_NAME, EPUB_TYPE, DEPTH ");
		sb.append(" FROM SMIL_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND LOGIN_ID = ? ");
		sb.append(" AND BOOK_ID = ? ");
		// The spine index is an int concatenated into the SQL; the three ids stay bound
		// parameters.
		sb.append(" AND SPINE_INDEX = " + currSpineIndex + " ");
		sb.append(" ORDER BY SMIL_INDEX ");
		sql = sb.toString();

		try {

			// Smil 세부 정보 불러오기
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();

			while(!cursor.isAfterLast()) {

				MediaFragment mediaFragment = new MediaFragment();

				mediaFragment.smilIndex = cursor.getInt(cursor.getColumnIndex("SMIL_INDEX"));
				// spineIndex is copied from the argument, because the query does not select
				// SPINE_INDEX.
				mediaFragment.spineIndex = currSpineIndex;
				mediaFragment.clipBegin = cursor.getInt(cursor.getColumnIndex("CLIP_BEGIN"));
				mediaFragment.clipEnd = cursor.getInt(cursor.getColumnIndex("CLIP_END"));
				mediaFragment.mediaSrc = cursor.getString(cursor.getColumnIndex("MEDIA_SRC"));
				mediaFragment.tagName = cursor.getString(cursor.getColumnIndex("TAG_NAME"));
				mediaFragment.epubType = cursor.getString(cursor.getColumnIndex("EPUB_TYPE"));
				mediaFragment.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));

				String tmp = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				int poundIndex = tmp.lastIndexOf("#");

				if(poundIndex == -1) {
					mediaFragment.path = tmp;

				} else {

					mediaFragment.path = tmp.substring(0, poundIndex);
					mediaFragment.fragmentId = tmp.substring(poundIndex+1, tmp.length());

				}


				// 경로가 일치하는 Spine 아이템의 순번 지정
				for (int i=0; i<spineItems.size(); i++) {

					SpineItem spineItem = (SpineItem)spineItems.get(i);

					String chkDirName = identifier + "/" + spineItem.href;

					if(chkDirName.equals(mediaFragment.path) == true) {

						mediaFragment.spineListIndex = i;
						break;
					}

				}

				clipsItems.add(mediaFragment);

				cursor.moveToNext();

			}
		} catch (Exception ex) {

		} finally {

			if(cursor != null)
				cursor.close();

		}

	}

	// 시퀀스 데이터 보유 여부(COUNT)를 확인한다.
	public int countSeqEntries(String companyID, String loginID, String bookID) {

		// 변수 선언.
		int retVal = 0;

		SQLiteDatabase db       = null;
		Cursor         cursor   = null;

		String         sql      = "";
		String[]       args     = new String[] { String.valueOf(companyID), String.valueOf(loginID), String.valueOf(bookID) };



		db = DbHelper.getInstance(context);

		sql  = " SELECT  COUNT(*) AS CNT " ;
		sql += " FROM SMIL_LIST " ;
		sql += " WHERE COMPANY_ID = ? " ;
		sql += " AND LOGIN_ID = ? " ;
		sql += " AND BOOK_ID = ? " ;
		// Same count as countSmilEntries but restricted to 'seq' rows, so it matches the number of
		// items loadSeqEntries would add when all reads succeed.
		sql += " AND TAG_NAME = 'seq' ";

		try {

			cursor = db.rawQuery(sql, args);

			cursor.moveToFirst();
			if(!cursor.isAfterLast()) {

				retVal = cursor.getInt(cursor.getColumnIndex("CNT"));

			}

		} catch(Exception ex) {

		} finally {

			if(cursor != null)
				cursor.close();

		}

		// 값 반환.
		return retVal;

	}

}
