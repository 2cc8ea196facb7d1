/*
 * Reads reading-layout indexes saved in SQLite for one book. loadSpineList turns stored spine rows
 * into two-slot PageItem spreads, and findPageIndex loads table-of-contents rows and marks the one
 * that holds the current page. Both select rows by the book's company, login and book IDs and by
 * every current layout setting, so a change of orientation, spread, font, line height or alignment
 * reads a different row set. Subclasses supply the page-list loaders. Each method swallows
 * exceptions and closes its cursor, keeping whatever it had appended before the failure.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

public abstract class AbstractBookIndexDao {

	/**
	 * Used only to reach the shared database through DbHelper.
	 */
	protected Context context;

	public AbstractBookIndexDao(final Context context) {
		this.context = context;
	}

	public abstract void loadPageList(final ArrayList pageList, final BookInfo bookInfo);

	public abstract void loadPageList(final ArrayList pageList, final BookInfo bookInfo, int pageSpread);
	
	/**
	 * Walks spine rows in ascending order and pairs them into spreads: spine 0 sits alone in the
	 * right slot behind an empty left slot, then each odd index goes left and the next even index
	 * goes right. For spines 0 to 3 the list gets (-1|0), (1|2), then (3|unset). Reading stops at
	 * the first row that is not complete or whose file is missing, so only the leading run of
	 * finished spines is listed.
	 */
	public void loadSpineList(final ArrayList spineList, final BookInfo bookInfo) {
		
		SQLiteDatabase db = DbHelper.getInstance(context);
	    Cursor cursor = null;
		String sql = "";

	    sql += " SELECT  SPINE_INDEX, " + 
	    					  "OPF_DIR, " + 
	    					 "COMPLETE_YN " + 
	    					" FROM SPINE_LIST " + 
	    					" WHERE COMPANY_ID = ? " + 
	    					" AND   LOGIN_ID = ? " + 
	    					" AND   BOOK_ID = ? " + 
							" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " + 
	    					" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " + 
	    					" AND   FONT_SIZE = " + bookInfo.fontSize + " " + 
	    					" AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " + 
	    					" AND   FONT_TYPE = " + bookInfo.fontType + " " + 
	    					" AND   TEXT_ALIGN = " + bookInfo.textAlign + " " + 
	    					" ORDER BY SPINE_INDEX ";
	    
		PageItem pageItem = null;
		// tempList holds the halves of the spread being built, hasNext marks that a right half
		// arrived so the spread can be emitted, and cntNext records a left half still waiting.
		ArrayList tempList = new ArrayList();
		boolean hasNext = false;
		int cntNext = 0;

	    try {
		    cursor = db.rawQuery(sql, new String[] {
		    		String.valueOf(bookInfo.companyId),
		    		String.valueOf(bookInfo.loginId),
		    		String.valueOf(bookInfo.bookId) });
	    	cursor.moveToFirst();	    	    
        	while (cursor.isAfterLast() == false) {
        		
        		pageItem = new PageItem();
        		int spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
        		String opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
        		String completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

        		if (completeYn.equals("Y")) {
        			// The spine's file sits under a fixed subdirectory of the OPF directory and is
        			// named by a fixed prefix plus the spine index.
        			String dirPath = opfDir + "/k01320cgiceestd71ebf2nd";
					String filePath = dirPath + "/in6b0fiedfald26" + spineIndex;

					if (FileUtil.fileExists(filePath)) { // 존재하면
						if (spineIndex == 0) {
							pageItem.index1 = -1;
							pageItem.exists1 = false;
							pageItem.path1 = "";
							pageItem.index2 = spineIndex;
							pageItem.exists2 = true;
							pageItem.path2 = filePath;
							hasNext = true;
						} else {
							// For index 1 check is 0 (left slot); for index 2 it is 1 (right slot,
							// which closes the spread).
							int check = (spineIndex + 1) % 2;
							if (check == 0) {
								pageItem.index1 = spineIndex;
								pageItem.exists1 = true;
								pageItem.path1 = filePath;
							} else if (check == 1) {
								pageItem.index2 = spineIndex;
								pageItem.exists2 = true;
								pageItem.path2 = filePath;
								hasNext = true;
							}    							
						}
						
						// Spine 0 is added twice so that tempList has two elements; the merge
						// below takes the left slot from element 0 and the right slot from element
						// 1, both the same item.
						if (spineIndex == 0) {
							tempList.add(pageItem);
							tempList.add(pageItem);
						} else {
							tempList.add(pageItem);
						}
						
						if (hasNext) {
							pageItem = new PageItem();
							// Copies left-slot fields from the first half and right-slot fields
							// from the second; any further elements would be ignored.
							for (int i = 0;i < tempList.size();i++) {
								if (i == 0) {
									pageItem.index1 = ((PageItem)tempList.get(i)).index1;
									pageItem.exists1 = ((PageItem)tempList.get(i)).exists1;
									pageItem.path1 = ((PageItem)tempList.get(i)).path1;
								} else if (i == 1) {
									pageItem.index2 = ((PageItem)tempList.get(i)).index2;
									pageItem.exists2 = ((PageItem)tempList.get(i)).exists2;
									pageItem.path2 = ((PageItem)tempList.get(i)).path2;
								}
							}
							
							spineList.add(pageItem);
							
	    					tempList.clear();
	    					cntNext = 0;
							hasNext = false;
						} else {
							cntNext = 1;
						}

						cursor.moveToNext();
						continue;
					}
				}
	        	
        		// 완료되지 않았거나 파일이 없는 항목에서 멈춘다.
				break;
        	}
        	
        	// An odd spine with no even spine after it is still emitted, with only its left slot
        	// filled.
        	if (cntNext == 1) {	        		
        		pageItem = new PageItem();
				for (int i = 0;i < tempList.size();i++) {
					if (i == 0) {
						pageItem.index1 = ((PageItem)tempList.get(i)).index1;
						pageItem.exists1 = ((PageItem)tempList.get(i)).exists1;
						pageItem.path1 = ((PageItem)tempList.get(i)).path1;
					} else if (i == 1) {
						pageItem.index2 = ((PageItem)tempList.get(i)).index2;
						pageItem.exists2 = ((PageItem)tempList.get(i)).exists2;
						pageItem.path2 = ((PageItem)tempList.get(i)).path2;
					}
				}
				
				spineList.add(pageItem);
        	}
		} catch (Exception e) {
		    ; // do nothing
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
	}
	
	/**
	 * Fills pageList with TOC rows in ascending order, because rows read from the last entry
	 * backward are each inserted at position 0, and flags one entry currentYn. With a negative
	 * pageIndex the current entry is the highest completed one whose page plus distance is at or
	 * below currentPage; otherwise it is the row whose scan position equals pageIndex. Returns
	 * that scan position, counted from the last TOC entry (0 = last), or pageIndex unchanged if
	 * nothing matched or the query failed.
	 */
	public int findPageIndex(final ArrayList pageList, final BookInfo bookInfo, final int currentPage, int pageIndex) {
	    
		SQLiteDatabase db = DbHelper.getInstance(context);
	    Cursor cursor = null;
		String sql = "";
	    
		sql += " SELECT  SPINE_INDEX, " + 
							  "TEXT, " + 
							 "FRAGMENT_ID, " + 
							 "DEPTH, " + 
							 "PAGE, " + 
							  "DISTANCE_PAGE, " + 
							  "COMPLETE_YN " + 
							" FROM TOC_LIST " + 
							" WHERE COMPANY_ID = ? " + 
							" AND   LOGIN_ID = ? " + 
							" AND   BOOK_ID = ? " + 
							" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " + 
							" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " + 
							" AND   FONT_SIZE = " + bookInfo.fontSize + " " + 
							" AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " + 
							" AND   FONT_TYPE = " + bookInfo.fontType + " " + 
							" AND   TEXT_ALIGN = " + bookInfo.textAlign + " " + 
							" AND   (COL_1 = '' OR COL_1 = '1') " + 
							" ORDER BY TOC_INDEX DESC ";
    	   
		TocEntry tocEntry = null;
		// retValue starts as pageIndex; rowCnt is the zero-based position in the descending scan;
		// condition is 0 while searching, 1 once a row is chosen and 2 once the spread rule has
		// moved the choice.
		int retValue = pageIndex;
		int rowCnt = -1;
		int condition = 0;

	    try {
		    cursor = db.rawQuery(sql, new String[] {
		    		String.valueOf(bookInfo.companyId),
		    		String.valueOf(bookInfo.loginId),
		    		String.valueOf(bookInfo.bookId) });
	    	cursor.moveToFirst();
	    	
        	while (cursor.isAfterLast() == false) {
        		
        		rowCnt++;
        		
        		tocEntry = new TocEntry();
        		
        		tocEntry.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
        		tocEntry.text = cursor.getString(cursor.getColumnIndex("TEXT"));
        		tocEntry.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
        		tocEntry.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
        		tocEntry.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
        		tocEntry.distance = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
        		tocEntry.completed = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
        		
    			// While condition is 0 only the matching row becomes current; after condition 2
    			// every remaining row is explicitly marked not current.
    			if (!(condition == 1)) {        				
    				if (condition == 0) {
    					if (retValue < 0) {
		    				if (tocEntry.completed.equals("Y") && currentPage >= (tocEntry.page + tocEntry.distance)) {
	        					tocEntry.currentYn = true;
	        					condition = 1;
	        					retValue = rowCnt;
		        			} else {
		    	        		tocEntry.currentYn = false;
		        			}
    					} else {
    						if (rowCnt == retValue) {
		        				tocEntry.currentYn = true;
		        				condition = 1;
		        			} else {
		        				tocEntry.currentYn = false;
		        			}
    					}
    				} else {
    	        		tocEntry.currentYn = false;
    				}
    			} else {
        			// An earlier entry that starts exactly on currentPage takes over and the entry
        			// added just before is cleared, so among entries starting on the same page the
        			// earliest wins.
        			if (currentPage == tocEntry.page + tocEntry.distance) {
        				// 같은 페이지의 항목이면 현재 항목을 이 항목으로 옮긴다.
        				tocEntry.currentYn = true;
        				retValue = rowCnt;
        				((TocEntry)pageList.get(0)).currentYn = false;
        			}
    			}

    			// 양면 보기에서 다음 페이지에서 시작하는 항목이 있으면 그 항목을 현재 항목으로 한다.
    			if (condition == 1 &&
    				pageList.size() > 0 &&
    				bookInfo.pageSpread == 2 && 
    				currentPage > 1 && 
    				(currentPage % 2) == 0 &&
    				currentPage > tocEntry.page + tocEntry.distance) {
    				
    				// Example: on even page 4 of a two-page spread, if the entry added just before
    				// (the next one in TOC order) starts on page 5, the right-hand page, it
    				// becomes current, retValue steps back to its scan position rowCnt - 1, and
    				// condition 2 freezes the choice.
    				int leftPage = ((TocEntry)pageList.get(0)).page;
    				int leftDistancePage = ((TocEntry)pageList.get(0)).distance;
    				
    				if (currentPage + 1 == leftPage + leftDistancePage) {
    					tocEntry.currentYn = false;
    					retValue = rowCnt - 1;
    					((TocEntry)pageList.get(0)).currentYn = true;
    					condition = 2;
    				}
    			}
    			
    			// Inserting at 0 undoes the descending scan, and on the next row pageList.get(0)
    			// is this entry.
    			pageList.add(0, tocEntry);
    				    		
	        	cursor.moveToNext();
        	}
		} catch (Exception e) {
    	    ; // do nothing
    	} finally {
    	    if (cursor != null) {
    	        cursor.close();
    	    }
    	}
		
	    return retValue;
	}
}
