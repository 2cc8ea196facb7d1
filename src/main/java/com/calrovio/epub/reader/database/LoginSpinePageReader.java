/*
 * Builds the reader's page list for one book and login by grouping spine entries into four-slot
 * PageItem objects. The page-mode loadPageList queries SPINE_LIST rows that match company, login,
 * book and the current layout settings, ordered by spine index. Each row is left-joined to
 * non-deleted BOOKMARK_LIST rows so that it carries a 0/1 bookmark flag. Rows are walked in order,
 * and the walk stops at the first one not marked complete or whose page file is missing. Each row
 * fills one slot chosen by spine index modulo 4, and a merged PageItem goes to the caller's list
 * whenever slot four fills, with any partial group flushed at the end.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

/**
 * Differs from SpinePageReader only in also matching LOGIN_ID, both in the WHERE clause and in the
 * bookmark join.
 */
public final class LoginSpinePageReader extends AbstractBookIndexDao {

    public LoginSpinePageReader(final Context context_) {
        super(context_);
    }

    /**
     * The bookmark-list overload does nothing for this reader, so bookmarkList_ is left unchanged.
     */
    @Override
    public void loadPageList (final ArrayList bookmarkList_,
                               final BookInfo bookInfo_) {
    }

    @Override
    public void loadPageList (ArrayList pageIndexList_, final BookInfo bookInfo_, int pageMode_) {
        // initialize
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        // Holds one PageItem per row, each with a single filled slot, until a group of four is
        // complete and merged.
        ArrayList<PageItem> tempList = new ArrayList<PageItem>();
        
        // create sql query
        String sqlQuery = "";
        // DISTINCT collapses several non-deleted bookmarks on the same spine index into one row,
        // because only the spine columns and the flag are selected. FIXED_BOOK_MARK is 1 when any
        // matching bookmark exists and 0 otherwise.
        sqlQuery += " SELECT  DISTINCT A.SPINE_INDEX, A.OPF_DIR, A.COMPLETE_YN, "
                        + "         CASE WHEN B.BOOK_ID IS NULL THEN 0 ELSE 1 END AS FIXED_BOOK_MARK ";
        sqlQuery += " FROM SPINE_LIST A ";
        sqlQuery += " LEFT OUTER JOIN BOOKMARK_LIST B ";
        sqlQuery += " ON  A.COMPANY_ID = B.COMPANY_ID ";
        sqlQuery += " AND A.LOGIN_ID = B.LOGIN_ID ";
        sqlQuery += " AND A.BOOK_ID = B.BOOK_ID ";
        sqlQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX ";
        // Kept in the ON clause rather than WHERE so that spine rows with no live bookmark still
        // come back with the flag 0; in WHERE the null bookmark side would filter them out.
        sqlQuery += " AND B.DELETE_YN = 'N' ";
        sqlQuery += " WHERE A.COMPANY_ID = ? ";
        sqlQuery += " AND   A.LOGIN_ID = ? ";
        sqlQuery += " AND   A.BOOK_ID = ? ";
        // The layout values are written into the SQL text, so only pages stored for exactly this
        // orientation, spread, font size, line height, font type and alignment are returned.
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
                    String.valueOf(bookInfo_.companyId), String.valueOf(bookInfo_.loginId),
                    String.valueOf(bookInfo_.bookId) });
            // On an empty result isAfterLast is already true, so the loop never runs, tempList
            // stays empty and nothing is added to pageIndexList_.
            cursor.moveToFirst();
            // Set when a row lands in slot four; it triggers merging the current group.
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
                // The page file path is OPF_DIR, then a fixed directory name, then a fixed prefix
                // followed by the spine index, e.g. spine 7 ends in the prefix plus "7".
                path1 = opfDir1 + "/" + dirName1;
                path1 = path1 + "/" + "in6b0fiedfald26" + spineIndex1;

                // stop at the first page whose file is missing
                if (FileUtil.fileExists(path1) == false) {
                    break;
                }

                // In page mode 2, spine 0 goes into slot two, and slot one is marked empty with
                // index -1, exists false and an empty path.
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
                    // Mode 2 shifts the slot by one. For example, spine 1 becomes 2 (slot three)
                    // and spine 2 becomes 3 (slot four, closing the first group); spine 3 becomes
                    // 4 % 4 = 0 and starts the next group in slot one. In other modes spines 0 to
                    // 3 fill slots one to four directly.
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
                
                // Added twice because the merge reads slot one from position 0 and slot two from
                // position 1. The mode 2 first group is therefore [item0, item0, item1, item2],
                // merging to index1 -1, index2 0, index3 1, index4 2.
                if (spineIndex1 == 0 && pageMode_ == 2) {
                    tempList.add(pageItem);
                    tempList.add(pageItem);
                } else {
                    tempList.add(pageItem);
                }

                if (isFinished == true) {
                    PageItem pageItem2 = new PageItem();
                    // The position in tempList, not the spine index, chooses which slot is copied,
                    // so the merge relies on consecutive spine indices that start on a group
                    // boundary.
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
                    // The merged group is stored, then the flag and tempList are reset before the
                    // next row.
                    pageIndexList_.add(pageItem2);
                    isFinished = false;
                    tempList.clear();
                }
                
                // move to next
                cursor.moveToNext();
            }

            // Flushes a group cut short by the end of rows or by a break. For example, in a mode
            // other than 2 with spines 0 to 5 usable, the second item holds spines 4 and 5 in
            // slots one and two, and slots three and four keep PageItem's defaults.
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
                // Closed on every path, including after a swallowed exception; pageIndexList_
                // keeps whatever groups were added before the failure.
                cursor.close();
            }
        }
    }

}
