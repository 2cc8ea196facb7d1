/*
 * Abstract base for book stores: it keeps the Android Context handed to its constructor in a
 * protected field and declares, without bodies, the book, bookmark, annotation and page operations
 * that concrete subclasses must implement. Storing the context is the only logic shown.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;

import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;

import java.util.ArrayList;

public abstract class BookStore2 {
    // Declares reader database operations for books and related items.
    protected Context context;

    public BookStore2(Context context) {
        this.context = context;
    }

    public abstract int countItems(BookmarkItem fixedType);

    public abstract int findPageIndex(BookInfo fixedType, int findType, int chapterNo);

    public abstract AnnotationRecord loadBookNote(BookInfo bookInfo, String spineIdx);

    public abstract String buildPageUrl(BookInfo bookInfo, String query, String spineNo,
                                 String pageNo, int reportType, String spineIdx, String fontId);

    public abstract void saveBook(BookInfo book);

    public abstract void refreshBooks(ArrayList books);

    public abstract void addBook(ArrayList tocItems, BookInfo book);

    public abstract ArrayList getBookmarks(BookInfo book);

    public abstract void updatePage(BookInfo getFontTypeInfo, int publishingYn, int authoringYn);
}
