/*
 * Reads the stored table of contents from TOC_LIST and works out which entry holds the reader's
 * current page. findCurrentTocIndex loads the entries saved for the book's exact layout settings
 * and prepends them to the caller's list, flagging the current one. It returns that entry's
 * counter, numbered from the last entry. If the list ends up empty it hands over to
 * findTocIndexFallback, which reads the entries saved for the swapped orientation without page
 * data. getChapterList separately returns one title per spine index.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.notes.Chapter;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.TocEntry;

import java.util.ArrayList;

public class TocDao {
	
	/**
	 * Used only to open the shared database and to read the stored company and login ids.
	 */
	private Context context;

	public TocDao(Context context) {
		this.context = context;
	}
	
	/**
	 * A caller passing an empty tocEntryList gets the entries in ascending TOC_INDEX order. A
	 * non-negative maxtocIndex selects an entry by counter. A negative one makes the method search
	 * by page.
	 */
	public int findCurrentTocIndex(ArrayList tocEntryList, BookInfo bookInfo, int currentPage, int maxtocIndex, String col1) {
		Cursor cursor = null;

		SQLiteDatabase database = DbHelper.getInstance(context);
		// Returned as is if the query throws before any row is read.
		int currentTocIndex = maxtocIndex;
		// 0: current entry not found yet, 1: found, 2: moved to the following entry of a two-page spread
		int currentState = 0;

		String query = 
				" SELECT  SPINE_INDEX, TEXT, FRAGMENT_ID, DEPTH, PAGE, DISTANCE_PAGE, COMPLETE_YN, SRC, COL_1  " +
				" FROM TOC_LIST  " +
				" WHERE COMPANY_ID = ?  " +
				" AND   LOGIN_ID = ?  " +
				" AND   BOOK_ID = ?  " +
				" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + "  " +
				" AND   PAGE_SPREAD = " + bookInfo.pageSpread + "  " +
				" AND   FONT_SIZE = " + bookInfo.fontSize + "  " +
				" AND   LINE_HEIGHT = " + bookInfo.lineHeight + "  " +
				" AND   FONT_TYPE = " + bookInfo.fontType + "  " +
				" AND   TEXT_ALIGN = " + bookInfo.textAlign + "  " +
				" AND	 EPUB_FORMAT = " + bookInfo.epubFormat + " ";

		// col1 is dereferenced outside the try, so null throws to the caller. Any value other than
		// empty or "1" to "4" adds no COL_1 condition, so entries of every type are read.
		if (col1.equals("") || col1.equals("1")) {
			query += " AND   (COL_1 = '' OR COL_1 = '1') ";
		} else if (col1.equals("2")) {
			query += " AND   (COL_1 = '2') ";
		} else if (col1.equals("3")) {
			query += " AND   (COL_1 = '3') ";
		} else if (col1.equals("4")) {
			query += " AND   (COL_1 = '4') ";
		}

		// Highest TOC_INDEX first, so the page search meets later entries before earlier ones.
		query += " ORDER BY TOC_INDEX DESC ";

		try {
			cursor = database.rawQuery(query, new String[] {
					String.valueOf(bookInfo.companyId),
					String.valueOf(bookInfo.loginId),
					String.valueOf(bookInfo.bookId) });
			// On an empty result the cursor is already after the last row, the loop is skipped,
			// and the empty list triggers the fallback below.
			cursor.moveToFirst();

			currentTocIndex = maxtocIndex;
			// maxtocIndex is reused as the row counter. Counter 0 is the entry with the highest
			// TOC_INDEX, so counter k ends at position size-1-k of the finished list.
			maxtocIndex = -1;

			while (!cursor.isAfterLast()) {
				maxtocIndex ++;

				TocEntry tocEntry = new TocEntry();
				tocEntry.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				tocEntry.text = cursor.getString(cursor.getColumnIndex("TEXT"));
				tocEntry.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				tocEntry.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
				tocEntry.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				tocEntry.distance = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				tocEntry.completed = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				tocEntry.src = cursor.getString(cursor.getColumnIndex("SRC"));
				tocEntry.type = cursor.getString(cursor.getColumnIndex("COL_1"));

				if (currentState == 0) {
					if (currentTocIndex < 0) {
						// An entry starts at page plus distance. Example: entries starting at 30,
						// 18 and 5 are read in that order with currentPage 20. 30 fails, and 18
						// passes and becomes current with counter 1. A null COMPLETE_YN throws
						// here and ends the loop through the catch.
						if (tocEntry.completed.equals("Y") && currentPage >= tocEntry.page + tocEntry.distance) {
							tocEntry.currentYn = true;
							currentTocIndex = maxtocIndex;
							currentState = 1;						
						} else {
							tocEntry.currentYn = false;
						}
					} else {
						// With a known index the entry is picked by counter alone, and pages are
						// ignored.
						if (maxtocIndex == currentTocIndex) {
							tocEntry.currentYn = true;
							currentState = 1;
						} else {
							tocEntry.currentYn = false;
						}
					}
				} else if (currentState == 1) {
					// An earlier entry starting exactly on currentPage takes over. get(0) is the
					// entry read just before this one, and its flag is cleared.
					if (currentPage == tocEntry.page + tocEntry.distance) {
						tocEntry.currentYn = true;
						((TocEntry) tocEntryList.get(0)).currentYn = false;
						currentState = 1;
						currentTocIndex = maxtocIndex;
					}
				} else {
					tocEntry.currentYn = false;
				}

				// Entries with page and distance both -1 are never flagged, but currentTocIndex
				// and the state set above are kept.
				if (tocEntry.page == -1 && tocEntry.distance == -1) {
					tocEntry.currentYn = false;
				}

				//case : 현재 페이지가 A 12 p 이지만 toc B 13p 에 걸쳐 있어 2p 를 표시 할 경우
				if (currentState == 1 && tocEntryList.size() > 0 && bookInfo.pageSpread == 2) {
					// Example: the current entry starts at 10, currentPage is 12, and the entry
					// read just before starts at 13. The spread shows 12 and 13, so the flag moves
					// to the 13 entry, whose counter is maxtocIndex - 1. State 2 then unflags
					// every later row.
					if (currentPage > 1) {	//현재 페이지가 1 이 아니고
						if (currentPage % 2 == 0) { //현재 페이지가 짝수
							if (currentPage > tocEntry.page + tocEntry.distance) {	//현재 페이지가 toc 내에 포함되어 있어야

								if (currentPage + 1 == ((TocEntry) tocEntryList.get(0)).page + ((TocEntry) tocEntryList.get(0)).distance) {	//그 다음 toc 가 한페이지를 차지 할 경우 
									tocEntry.currentYn = false;
									currentTocIndex = maxtocIndex - 1;
									((TocEntry) tocEntryList.get(0)).currentYn = true;
									currentState = 2;
								}
							}
						}
					}
				} 
				
				// Prepending reverses the descending query order, and get(0) always refers to the
				// row read just before.
				tocEntryList.add(0, tocEntry);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// keep the index found so far
		} finally {
			// The cursor is closed on every path, including after a caught exception.
			if (cursor != null) cursor.close();
		}

		// The fallback runs only when nothing was added, that is, when no row matched or a read
		// failed on the first row.
		return (tocEntryList.size() == 0) ? findTocIndexFallback(tocEntryList, bookInfo, currentPage, currentTocIndex, col1) : currentTocIndex;
	}

	/**
	 * Lists chapters for bookId under the stored company and login ids. It reads entries whose
	 * type is empty or '1' from every stored layout. It returns an empty list when none exist and
	 * null when the query or a read fails.
	 */
	public ArrayList getChapterList(String bookId) {
		SQLiteDatabase database = DbHelper.getInstance(context);
		String companyId = PreferenceStore.getCompanyId(context);
		String loginId = PreferenceStore.getLoginId(context);		
		ArrayList chapterList = new ArrayList();
		
		// GROUP BY keeps one row per spine index, ordered by spine index. HAVING compares DEPTH
		// against the smallest depth in its group.
		String query = 
				" SELECT SPINE_INDEX, TEXT " +
				" FROM TOC_LIST  " +
				" WHERE COMPANY_ID = ?  " +
				" AND LOGIN_ID = ?  " +
				" AND BOOK_ID = ?  " +
				" AND (COL_1 = '' OR COL_1 = '1')  " +
				" GROUP BY SPINE_INDEX  " +
				" HAVING DEPTH = MIN(DEPTH)  " +
				" ORDER BY SPINE_INDEX, DEPTH; ";

		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery(query, new String[] {
					String.valueOf(companyId),
					String.valueOf(loginId),
					String.valueOf(bookId) });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				Chapter chapter = new Chapter();
				chapter.bookId = bookId;
				chapter.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				chapter.title = cursor.getString(cursor.getColumnIndex("TEXT"));
				
				chapterList.add(chapter);
				
				cursor.moveToNext();
			}
		} catch (Exception e) {
			// Callers must handle null as well as an empty list.
			chapterList = null;
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return chapterList;
	}

	
	/**
	 * Runs the same marking walk as findCurrentTocIndex over entries stored for the swapped
	 * layout. With a negative maxtocIndex no row has completed 'Y', so that value comes back
	 * unchanged. Otherwise the entry at that counter is flagged.
	 */
	public int findTocIndexFallback(ArrayList tocEntryList, BookInfo bookInfo, int currentPage, int maxtocIndex, String col1) {
		SQLiteDatabase database = DbHelper.getInstance(context);
		Cursor cursor = null;
		// 0: current entry not found yet, 1: found, 2: moved to the following entry of a two-page spread
		int currentState = 0;
		int currentTocIndex = maxtocIndex;
		
		int screenOrientation = bookInfo.screenOrientation;
		int pageSpread = bookInfo.pageSpread;

		// look up the TOC stored for the other orientation
		if (PreferenceStore.getPageConfig(context) == 3) {
			// Values 1 and 2 swap and any other value is kept. Example under page config 3:
			// orientation 1 with spread 2 becomes orientation 2 with spread 1.
			if (screenOrientation == 1) {
				screenOrientation = 2;
			} else if (screenOrientation == 2) {
				screenOrientation = 1;
			}

			if (pageSpread == 1) {
				pageSpread = 2;
			} else if (pageSpread == 2) {
				pageSpread = 1;
			}
		} else {
			// Outside page config 3 only the orientation swaps, and the spread is matched as
			// stored.
			if (screenOrientation == 1) {
				screenOrientation = 2;
			} else if (screenOrientation == 2) {
				screenOrientation = 1;
			}
		}

		// Page and distance are read as 0 and COMPLETE_YN as 'N', so a page search never matches
		// and the spread case cannot fire. SRC and COL_1 are not read, so src and col1 stay
		// unset.
		String query = 
				" SELECT  SPINE_INDEX, TEXT, FRAGMENT_ID, DEPTH, 0 AS PAGE, 0 AS DISTANCE_PAGE, 'N' AS COMPLETE_YN " +
				" FROM TOC_LIST  " +
				" WHERE COMPANY_ID = ?  " +
				" AND   LOGIN_ID = ?  " +
				" AND   BOOK_ID = ?  " +
				" AND   SCREEN_ORIENTATION = " + screenOrientation + "  " +
				" AND   PAGE_SPREAD = " + pageSpread + "  " +
				" AND   FONT_SIZE = " + bookInfo.fontSize + "  " +
				" AND   LINE_HEIGHT = " + bookInfo.lineHeight + "  " +
				" AND   FONT_TYPE = " + bookInfo.fontType + "  " +
				" AND   TEXT_ALIGN = " + bookInfo.textAlign + "  " +
				" AND	 EPUB_FORMAT = " + bookInfo.epubFormat + " ";

		if (col1.equals("") || col1.equals("1")) {
			query += " AND   (COL_1 = '' OR COL_1 = '1') ";
		} else if (col1.equals("2")) {
			query += " AND   (COL_1 = '2') ";
		} else if (col1.equals("3")) {
			query += " AND   (COL_1 = '3') ";
		} else if (col1.equals("4")) {
			query += " AND   (COL_1 = '4') ";
		}

		query += " ORDER BY TOC_INDEX DESC ";

		try {
			cursor = database.rawQuery(query, new String[] {
					String.valueOf(bookInfo.companyId),
					String.valueOf(bookInfo.loginId),
					String.valueOf(bookInfo.bookId) });
			// An empty result skips the loop and leaves the list empty.
			cursor.moveToFirst();

			currentTocIndex = maxtocIndex;
			// Same reverse numbering as findCurrentTocIndex: counter 0 is the highest TOC_INDEX.
			maxtocIndex = -1;

			while (!cursor.isAfterLast()) {
				maxtocIndex ++;

				TocEntry tocEntry = new TocEntry();
				tocEntry.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				tocEntry.text = cursor.getString(cursor.getColumnIndex("TEXT"));
				tocEntry.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				tocEntry.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
				tocEntry.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				tocEntry.distance = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				tocEntry.completed = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

				if (currentState == 0) {
					if (currentTocIndex < 0) {
						if (tocEntry.completed.equals("Y") && currentPage >= tocEntry.page + tocEntry.distance) {
							tocEntry.currentYn = true;
							currentTocIndex = maxtocIndex;
							currentState = 1;						
						} else {
							tocEntry.currentYn = false;
						}
					} else {
						if (maxtocIndex == currentTocIndex) {
							tocEntry.currentYn = true;
							currentState = 1;
						} else {
							tocEntry.currentYn = false;
						}
					}
				} else if (currentState == 1) {
					if (currentPage == tocEntry.page + tocEntry.distance) {
						tocEntry.currentYn = true;
						((TocEntry) tocEntryList.get(0)).currentYn = false;
						currentState = 1;
						currentTocIndex = maxtocIndex;
					}
				} else {
					tocEntry.currentYn = false;
				}

				//case : 현재 페이지가 A 12 p 이지만 toc B 13p 에 걸쳐 있어 2p 를 표시 할 경우
				if (currentState == 1 && tocEntryList.size() > 0 && bookInfo.pageSpread == 2) {
					// Checks the book's own pageSpread, not the swapped local value.
					if (currentPage > 1) {	//현재 페이지가 1 이 아니고
						if (currentPage % 2 == 0) { //현재 페이지가 짝수
							if (currentPage > tocEntry.page + tocEntry.distance) {	//현재 페이지가 toc 내에 포함되어 있어야

								if (currentPage + 1 == ((TocEntry) tocEntryList.get(0)).page + ((TocEntry) tocEntryList.get(0)).distance) {	//그 다음 toc 가 한페이지를 차지 할 경우 
									tocEntry.currentYn = false;
									currentTocIndex = maxtocIndex - 1;
									((TocEntry) tocEntryList.get(0)).currentYn = true;
									currentState = 2;
								}
							}
						}
					}
				} 
				
				// Prepended so the list order matches findCurrentTocIndex.
				tocEntryList.add(0, tocEntry);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// keep the index found so far
		} finally {
			if (cursor != null) cursor.close();
		}

		// No further fallback is tried. An empty list still returns the caller's index.
		return currentTocIndex;
	}
}
