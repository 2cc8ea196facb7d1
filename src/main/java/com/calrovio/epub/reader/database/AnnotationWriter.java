/*
 * Writes reader annotations into the local SQLite database: one method adds a row to
 * BOOKMARK_LIST, the other adds a PEN_LIST row holding the selected text and an optional memo.
 * Both follow the same steps. They get the database from DbHelper with the stored context, begin a
 * transaction, compile a parameterised INSERT, bind every value by position and execute it. They
 * then mark the transaction successful and, in finally, close the statement and end the
 * transaction. Any exception is printed and swallowed, so callers get no result or signal, and the
 * transaction ends without being marked successful.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class AnnotationWriter {

    /**
     * Context passed to DbHelper.getInstance on every insert; it is set only by the constructor.
     */
    private Context context_ = null;

    public AnnotationWriter(final Context context_) {
        this.context_ = context_;
    }

    /**
     * Inserts a row into BOOKMARK_LIST with DELETE_YN = 'N' and SEND_YN = 'Y'.
     */
    public void insertBookmark(final String companyId_, final String loginId_, final String bookId_, final int spineIndex_,
                               final String bookmarkDate_, final String tocText_, final String bookmarkText_,
                               final String anchorNodeId_, final int anchorOffset_, final String focusNodeId_, final int focusOffset_,
                               final String updateDate_, final String col2_) {
        // initialize
        SQLiteDatabase db = DbHelper.getInstance(context_);
        // Stays null until compileStatement returns, which is how the finally block knows whether
        // there is a statement to close.
        SQLiteStatement stmt = null;
        
        // create sql query
        String sqlQuery = "";
        // The column order here fixes the 1-based bind positions below, and the 15 columns match
        // the 15 placeholders, so adding a column needs a placeholder and a bind at the matching
        // index.
        sqlQuery += " INSERT INTO BOOKMARK_LIST( "
                     + "  COMPANY_ID "
                     + " ,LOGIN_ID "
                     + " ,BOOK_ID "
                     + " ,SPINE_INDEX "
                     + " ,BOOKMARK_DATE "
                     + " ,TOC_TEXT "
                     + " ,BOOKMARK_TEXT "
                     + " ,ANCHORNODE_ID "
                     + " ,ANCHOROFFSET_VALUE "
                     + " ,FOCUSNODE_ID "
                     + " ,FOCUSOFFSET_VALUE "
                     + " ,UPDATE_DATE "
                     + " ,DELETE_YN "
                     + " ,SEND_YN "
                     + " ,COL_2  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        try {
            // start transaction
            db.beginTransaction();

            // Compiled inside the try so that a failure here still reaches the finally block and
            // the transaction begun above is ended.
            stmt = db.compileStatement(sqlQuery);
            
            // bind values
            stmt.bindString(1,  companyId_);
            stmt.bindString(2,  loginId_);
            stmt.bindString(3,  bookId_);
            // The int spine index and the offsets are widened to long for bindLong.
            stmt.bindLong(4,    spineIndex_);
            stmt.bindString(5,  bookmarkDate_);
            stmt.bindString(6,  tocText_);
            stmt.bindString(7,  bookmarkText_);
            stmt.bindString(8,  anchorNodeId_);
            stmt.bindLong(9,    anchorOffset_);
            stmt.bindString(10, focusNodeId_);
            stmt.bindLong(11,   focusOffset_);
            stmt.bindString(12, updateDate_);
            // Every new bookmark is stored as not deleted; the page readers join BOOKMARK_LIST
            // only on DELETE_YN = 'N', so this row marks its spine index as bookmarked there.
            stmt.bindString(13, "N");
            stmt.bindString(14, "Y");
            stmt.bindString(15, col2_);
            
            // execute
            stmt.execute();

            // set transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // close statement
            if (stmt != null) {
                stmt.close();
            }
            
            // end transaction
            if (db != null) {
                // Pairs with beginTransaction above and commits only if setTransactionSuccessful
                // ran.
                db.endTransaction();
            }
        }
        
        return;
    }
    
    /**
     * Inserts a row into PEN_LIST; memo text and date are stored empty when the memo text is empty.
     */
    public void insertPen(final String companyId_, final String loginId_, final String bookId_, final int spineIndex_,
                          final String penDate_, final String tocText_, final String selectionText_, final String memoText_,
                          final String memoDate_, final String anchorNodeId_, final int anchorOffset_, final String focusNodeId_,
                          final int focusOffset_, final String updateDate_, final String col2_, final String col3_ ) {
        // initialize
        SQLiteDatabase db = DbHelper.getInstance(context_);
        SQLiteStatement stmt = null;
        
        // create sql query
        String sqlQuery = "";
        // 18 columns against 18 placeholders; MEMO_TEXT and MEMO_DATE sit at positions 8 and 9,
        // which the memo branch below binds.
        sqlQuery += " INSERT INTO PEN_LIST( "
                     + "  COMPANY_ID "
                     + " ,LOGIN_ID "
                     + " ,BOOK_ID "
                     + " ,SPINE_INDEX "
                     + " ,PEN_DATE "
                     + " ,TOC_TEXT "
                     + " ,SELECTION_TEXT "
                     + " ,MEMO_TEXT "
                     + " ,MEMO_DATE "
                     + " ,ANCHORNODE_ID "
                     + " ,ANCHOROFFSET_VALUE "
                     + " ,FOCUSNODE_ID "
                     + " ,FOCUSOFFSET_VALUE "
                     + " ,UPDATE_DATE "
                     + " ,DELETE_YN "
                     + " ,SEND_YN "
                     + " ,COL_2 "
                     + " ,COL_3  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        try {
            // start transaction
            db.beginTransaction();

            stmt = db.compileStatement(sqlQuery);
            
            // bind values
            stmt.bindString(1,  companyId_);
            stmt.bindString(2,  loginId_);
            stmt.bindString(3,  bookId_);
            stmt.bindLong(4,    spineIndex_);
            stmt.bindString(5,  penDate_);
            stmt.bindString(6,  tocText_);
            stmt.bindString(7,  selectionText_);

            // An empty memo stores both memo text and memo date as empty strings, so any memoDate_
            // passed with it is dropped, e.g. memoText_ "" plus a non-empty memoDate_ gives two
            // empty columns. A null memoTextext_ throws here and ends in the catch with no row.
            if (memoText_.length() == 0) {
                stmt.bindString(8,  "");
                stmt.bindString(9,  "");
            } else {
                // With memo text present, both the text and the date are stored as given.
                stmt.bindString(8,  memoText_);
                stmt.bindString(9,  memoDate_);
            }
            
            stmt.bindString(10, anchorNodeId_);
            stmt.bindLong(11,   anchorOffset_);
            stmt.bindString(12, focusNodeId_);
            stmt.bindLong(13,   focusOffset_);
            stmt.bindString(14, updateDate_);
            // Same fixed flags as a new bookmark: not deleted, SEND_YN 'Y'.
            stmt.bindString(15, "N");
            stmt.bindString(16, "Y");
            stmt.bindString(17, col2_);
            stmt.bindString(18, col3_);
            
            // execute
            stmt.execute();

            // set transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The failure is only printed; the finally block still closes the statement and ends
            // the transaction without committing.
            e.printStackTrace();
        } finally {
            // close statement
            if (stmt != null) {
                stmt.close();
            }
            
            // end transaction
            if (db != null) {
                db.endTransaction();
            }
        }
        
        return;
    }
    
}
