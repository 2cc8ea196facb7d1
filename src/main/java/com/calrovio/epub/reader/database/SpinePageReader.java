/*
 * Reads SPINE_LIST joined to non-deleted BOOKMARK_LIST rows for one company and book, with no
 * login filter. It produces either bookmark records or four-slot page groups. The bookmark
 * overload turns each bookmarked spine row into a BookmarkRecord numbered in result order. The
 * page-mode overload groups complete pages whose files exist, using the same slot rules as
 * LoginSpinePageReader. Both get the database through DbHelper with the inherited context, swallow
 * any exception and close the cursor in finally.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.lib.settings.BookmarkRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

public final class SpinePageReader extends AbstractBookIndexDao {

    public SpinePageReader(final Context context_) {
        super(context_);
    }
    
    /**
     * Appends one BookmarkRecord per bookmarked spine row to bookmarkList_; it does not clear
     * existing entries.
     */
    @Override
    public void loadPageList(ArrayList bookmarkList_,
                              final BookInfo bookInfo_) {
        // initialize
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Counts the records added so far and becomes each record's startOffset, so records are
        // numbered 0, 1, 2 in spine order.
        int bookmarkIndex = 0;

        // initialize database
        db = DbHelper.getInstance(context);

        // create sql query
        String sqlQuery = "";
        // BOOKMARK_DATE is part of the DISTINCT row, so two live bookmarks on one spine index with
        // different dates give two rows and two records.
        sqlQuery += " SELECT  DISTINCT A.SPINE_INDEX, A.OPF_DIR, A.COMPLETE_YN, B.BOOKMARK_DATE, "
                         + "         CASE WHEN B.BOOK_ID IS NULL THEN 0 ELSE 1 END AS FIXED_BOOK_MARK ";
        sqlQuery += " FROM SPINE_LIST A ";
        sqlQuery += " LEFT OUTER JOIN BOOKMARK_LIST B ";
        sqlQuery += " ON  A.COMPANY_ID = B.COMPANY_ID ";
        // There is no LOGIN_ID condition, so a bookmark stored under any login for this company
        // and book marks the page.
        sqlQuery += " AND A.BOOK_ID = B.BOOK_ID ";
        sqlQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX ";
        sqlQuery += " AND B.DELETE_YN = 'N' ";
        // Only company and book are bound; the layout values are written into the text.
        sqlQuery += " WHERE A.COMPANY_ID = ? ";
        sqlQuery += " AND   A.BOOK_ID = ? ";
        sqlQuery += " AND   A.SCREEN_ORIENTATION = " + bookInfo_.screenOrientation + " ";
        sqlQuery += " AND   A.PAGE_SPREAD = " + bookInfo_.pageSpread + " ";
        sqlQuery += " AND   A.FONT_SIZE = " + bookInfo_.fontSize + " ";
        sqlQuery += " AND   A.LINE_HEIGHT = " + bookInfo_.lineHeight + " ";
        sqlQuery += " AND   A.FONT_TYPE = " + bookInfo_.fontType + " ";
        sqlQuery += " AND   A.TEXT_ALIGN = " + bookInfo_.textAlign + " ";
        sqlQuery += " ORDER BY A.SPINE_INDEX ";
        
        try {
            // executeQuery
            cursor = db.rawQuery(sqlQuery, new String[] {
                    String.valueOf(bookInfo_.companyId), String.valueOf(bookInfo_.bookId) });
            cursor.moveToFirst();
            // Every row is visited: completeness and file existence are not checked here, unlike
            // the page-mode overload.
            while (cursor.isAfterLast() == false) {
                int spineIndex1 = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                String opfDir1 = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                int fixedBookMark1 = cursor.getInt(cursor.getColumnIndex("FIXED_BOOK_MARK"));
                String completeYn1 = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                String bookMarkLabel1 = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));

                // Rows whose join found no bookmark have flag 0 and produce no record.
                if (fixedBookMark1 == 1) {
                    // input data
                    BookmarkRecord bookmarkHere = new BookmarkRecord();
                    bookmarkHere.startOffset = bookmarkIndex;
                    // endOffset is the spine index plus one. For example, bookmarks on spines 2
                    // and 5 give records with startOffset/endOffset 0/3 and 1/6.
                    bookmarkHere.endOffset = spineIndex1 + 1;
                    // Holds the bookmark's stored date string; the start text and label stay
                    // empty.
                    bookmarkHere.endText = bookMarkLabel1;
                    bookmarkHere.startText = "";
                    bookmarkHere.label = "";
                    bookmarkList_.add(bookmarkHere);
                    bookmarkIndex++;
                }

                // move to next
                cursor.moveToNext();
            }
        } catch (Exception ignored) {
        } finally {
            // close cursor
            if(cursor != null) {
                // Closed on every path; records added before an exception stay in bookmarkList_.
                cursor.close();
            }
        }
    }

    /**
     * Page-mode overload: the same grouping as LoginSpinePageReader, but rows and bookmarks are
     * matched by company and book only.
     */
    @Override
    public void loadPageList (ArrayList pageIndexList_, final BookInfo bookInfo_, int pageMode_) {
        // initialize
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        // Per-row PageItems, each with one slot filled, wait here until slot four closes the
        // group.
        ArrayList<PageItem> tempList = new ArrayList<PageItem>();
        
        // create sql query
        String sqlQuery = "";
        // Selecting no bookmark column lets DISTINCT fold several live bookmarks on one spine
        // index into one row with FIXED_BOOK_MARK 1.
        sqlQuery += " SELECT  DISTINCT A.SPINE_INDEX, A.OPF_DIR, A.COMPLETE_YN, "
                    + "         CASE WHEN B.BOOK_ID IS NULL THEN 0 ELSE 1 END AS FIXED_BOOK_MARK ";
        sqlQuery += " FROM SPINE_LIST A ";
        sqlQuery += " LEFT OUTER JOIN BOOKMARK_LIST B ";
        sqlQuery += " ON  A.COMPANY_ID = B.COMPANY_ID ";
        sqlQuery += " AND A.BOOK_ID = B.BOOK_ID ";
        sqlQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX ";
        // In the ON clause, so spine rows without a live bookmark are kept with flag 0 instead of
        // being filtered out.
        sqlQuery += " AND B.DELETE_YN = 'N' ";
        sqlQuery += " WHERE A.COMPANY_ID = ? ";
        sqlQuery += " AND   A.BOOK_ID = ? ";
        sqlQuery += " AND   A.SCREEN_ORIENTATION = " + bookInfo_.screenOrientation + " ";
        sqlQuery += " AND   A.PAGE_SPREAD = " + bookInfo_.pageSpread + " ";
        sqlQuery += " AND   A.FONT_SIZE = " + bookInfo_.fontSize + " ";
        sqlQuery += " AND   A.LINE_HEIGHT = " + bookInfo_.lineHeight + " ";
        sqlQuery += " AND   A.FONT_TYPE = " + bookInfo_.fontType + " ";
        sqlQuery += " AND   A.TEXT_ALIGN = " + bookInfo_.textAlign + " ";
        sqlQuery += " ORDER BY A.SPINE_INDEX ";
        
        try {
            // executeQuery
            cursor = db.rawQuery(sqlQuery, new String[] {
                    String.valueOf(bookInfo_.companyId), String.valueOf(bookInfo_.bookId) });
            // An empty result leaves isAfterLast true, so nothing is added to pageIndexList_.
            cursor.moveToFirst();
            boolean isFinished = false;
            while (cursor.isAfterLast() == false) {
                PageItem pageItem = new PageItem();
                
                int spineIndex1 = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                String opfDir1 = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                int fixedBookMark1 = cursor.getInt(cursor.getColumnIndex("FIXED_BOOK_MARK"));
                String completeYn1 = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                
                // stop at the first page that is not complete
                if (completeYn1.equals("Y") == false) {
                    break;
                }

                String path1 = "";
                String dirName1 = "k01320cgiceestd71ebf2nd";
                // The path joins OPF_DIR, a fixed directory name, and a fixed prefix with the
                // spine index appended.
                path1 = opfDir1 + "/" + dirName1;
                path1 = path1 + "/" + "in6b0fiedfald26" + spineIndex1;

                // stop at the first page whose file is missing
                if (FileUtil.fileExists(path1) == false) {
                    break;
                }

                // Mode 2 puts spine 0 alone in slot two, with slot one empty (index -1, exists
                // false).
                if (spineIndex1 == 0 && pageMode_ == 2) {
                    pageItem.index1 = -1;
                    pageItem.exists1 = false;
                    pageItem.path1 = "";
                    pageItem.fixedBookMark1 = 0;

                    pageItem.index2 = spineIndex1;
                    pageItem.exists2 = true;
                    pageItem.path2 = path1;
                    pageItem.fixedBookMark2 = fixedBookMark1;
                } else {
                    int spineIndex = spineIndex1;
                    // The mode 2 shift makes later spines land one slot further on. Spine 2 gives
                    // 3 % 4 = 3, slot four, which ends the first group; spine 6 gives 7, also slot
                    // four. Without mode 2, spine 3 is the first to reach slot four.
                    if (pageMode_ == 2) {
                        spineIndex++;
                    }
                    
                    int moduloIndex = spineIndex % 4;
                    
                    if (moduloIndex == 0) {
                        pageItem.index1 = spineIndex1;
                        pageItem.exists1 = true;
                        pageItem.path1 = path1;
                        pageItem.fixedBookMark1 = fixedBookMark1;
                    } else if (moduloIndex == 1) {
                        pageItem.index2 = spineIndex1;
                        pageItem.exists2 = true;
                        pageItem.path2 = path1;
                        pageItem.fixedBookMark2 = fixedBookMark1;
                    } else if (moduloIndex == 2) {
                        pageItem.index3 = spineIndex1;
                        pageItem.exists3 = true;
                        pageItem.path3 = path1;
                        pageItem.fixedBookMark3 = fixedBookMark1;
                    } else if (moduloIndex == 3) {
                        pageItem.index4 = spineIndex1;
                        pageItem.exists4 = true;
                        pageItem.path4 = path1;
                        pageItem.fixedBookMark4 = fixedBookMark1;
                        isFinished = true;
                    }
                }
                
                // The double add keeps tempList positions aligned with slots: positions 0 and 1
                // both read from spine 0's item, supplying the empty slot one and spine 0 in slot
                // two.
                if (spineIndex1 == 0 && pageMode_ == 2) {
                    tempList.add(pageItem);
                    tempList.add(pageItem);
                } else {
                    tempList.add(pageItem);
                }

                if (isFinished == true) {
                    PageItem pageItem2 = new PageItem();
                    // Each tempList position copies only its own slot's fields, so a group read as
                    // [spine 4, 5, 6, 7] in a mode other than 2 fills slots one to four in that
                    // order.
                    for(int i = 0, s = tempList.size() ; i < s ; i++){
                        if (i == 0) {
                            pageItem2.index1 = ((PageItem) tempList.get(i)).index1;
                            pageItem2.exists1 = ((PageItem) tempList.get(i)).exists1;
                            pageItem2.path1 = ((PageItem) tempList.get(i)).path1;
                            pageItem2.fixedBookMark1 = ((PageItem) tempList.get(i)).fixedBookMark1;
                        } else if (i == 1) {
                            pageItem2.index2 = ((PageItem) tempList.get(i)).index2;
                            pageItem2.exists2 = ((PageItem) tempList.get(i)).exists2;
                            pageItem2.path2 = ((PageItem) tempList.get(i)).path2;
                            pageItem2.fixedBookMark2 = ((PageItem) tempList.get(i)).fixedBookMark2;
                        } else if (i == 2) {
                            pageItem2.index3 = ((PageItem) tempList.get(i)).index3;
                            pageItem2.exists3 = ((PageItem) tempList.get(i)).exists3;
                            pageItem2.path3 = ((PageItem) tempList.get(i)).path3;
                            pageItem2.fixedBookMark3 = ((PageItem) tempList.get(i)).fixedBookMark3;
                        } else if (i == 3) {
                            pageItem2.index4 = ((PageItem) tempList.get(i)).index4;
                            pageItem2.exists4 = ((PageItem) tempList.get(i)).exists4;
                            pageItem2.path4 = ((PageItem) tempList.get(i)).path4;
                            pageItem2.fixedBookMark4 = ((PageItem) tempList.get(i)).fixedBookMark4;
                        }
                    }
                    // After storing the merged group, the flag and tempList are reset so that the
                    // next row starts a new group.
                    pageIndexList_.add(pageItem2);
                    isFinished = false;
                    tempList.clear();
                }
                
                // move to next
                cursor.moveToNext();
            }

            // The trailing partial group is still emitted; its unfilled slots keep PageItem's
            // default values.
            if (tempList.isEmpty() == false) {
                PageItem pageItem2 = new PageItem();
                for(int i = 0, s = tempList.size() ; i < s ; i++){
                    if (i == 0) {
                        pageItem2.index1 = ((PageItem) tempList.get(i)).index1;
                        pageItem2.exists1 = ((PageItem) tempList.get(i)).exists1;
                        pageItem2.path1 = ((PageItem) tempList.get(i)).path1;
                        pageItem2.fixedBookMark1 = ((PageItem) tempList.get(i)).fixedBookMark1;
                    } else if (i == 1) {
                        pageItem2.index2 = ((PageItem) tempList.get(i)).index2;
                        pageItem2.exists2 = ((PageItem) tempList.get(i)).exists2;
                        pageItem2.path2 = ((PageItem) tempList.get(i)).path2;
                        pageItem2.fixedBookMark2 = ((PageItem) tempList.get(i)).fixedBookMark2;
                    } else if (i == 2) {
                        pageItem2.index3 = ((PageItem) tempList.get(i)).index3;
                        pageItem2.exists3 = ((PageItem) tempList.get(i)).exists3;
                        pageItem2.path3 = ((PageItem) tempList.get(i)).path3;
                        pageItem2.fixedBookMark3 = ((PageItem) tempList.get(i)).fixedBookMark3;
                    } else if (i == 3) {
                        pageItem2.index4 = ((PageItem) tempList.get(i)).index4;
                        pageItem2.exists4 = ((PageItem) tempList.get(i)).exists4;
                        pageItem2.path4 = ((PageItem) tempList.get(i)).path4;
                        pageItem2.fixedBookMark4 = ((PageItem) tempList.get(i)).fixedBookMark4;
                    }
                }
                pageIndexList_.add(pageItem2);
            }
        } catch (Exception ignored) {
        } finally {
            // close cursor
            if (cursor != null) {
                // The cursor is closed even after a swallowed exception, and groups already added
                // remain in pageIndexList_.
                cursor.close();
            }
        }
    }

}
