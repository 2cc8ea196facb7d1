/*
 * Background loader for the five panels of the contents screen: table of contents, bookmarks,
 * notes, images and tables. Each section whose reload count is below its item count is loaded into
 * this task's own list. The count then advances past the leading entries marked "Y", so a later
 * run starts from the first unfinished entry. The task writes these counts and the loaded flags on
 * the shared TocList. When it finishes or is cancelled, it posts a TocRefreshRunnable that copies
 * the task's lists into the adapters on the main thread.
 */
package com.calrovio.epub.reader.epub;

import android.os.AsyncTask;

import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.TocEntry;

import java.util.ArrayList;

final class ListLoadTask extends AsyncTask {

    final TocList list;

    /**
     * Each flag records that its section ran in this task, so TocRefreshRunnable only replaces
     * adapters whose data was actually loaded.
     */
    boolean tocLoaded;
    boolean pageLoaded;
    boolean noteLoaded;
    boolean markLoaded;
    boolean bookmarkLoaded;
    ArrayList<TocEntry> tocItems2;
    ArrayList<BookmarkItem> pageItems;
    ArrayList<AnnotationRecord> noteItems;
    ArrayList<ImageTableEntry> markItems;
    ArrayList<ImageTableEntry> bookmarkItems;

    ListLoadTask(TocList list) {
        tocItems2 = new ArrayList<TocEntry>();
        tocLoaded = false;
        pageItems = new ArrayList<BookmarkItem>();
        pageLoaded = false;
        noteItems = new ArrayList<AnnotationRecord>();
        noteLoaded = false;
        markItems = new ArrayList<ImageTableEntry>();
        markLoaded = false;
        bookmarkItems = new ArrayList<ImageTableEntry>();
        bookmarkLoaded = false;
        this.list = list;
    }

    /**
     * Sections run in a fixed order, and cancellation is checked after each one except the last,
     * so a cancelled run keeps the sections it already finished.
     */
    protected Void loadInBackground(Void... avoid) {
        // A section is skipped once its reload count has reached the number of items the list
        // already holds.
        if (list.tocReloadCount < list.tocItems.size()) {
            list.lastPageIndex = list.tocLoader
                    .findCurrentTocIndex(tocItems2, list.settings, list.pageNumber,
                            list.lastPageIndex, "99");
            list.insertSectionHeaders(tocItems2);
            list.tocLoaded = true;
            tocLoaded = true;
            int toRemove;
            // The count is first set to the new size as the loop bound, then lowered to the first
            // entry not marked "Y". For example, with a start of 2 and five loaded entries where
            // entries 2 and 3 are "Y" and entry 4 is not, the count ends at 4.
            for (toRemove = list.tocReloadCount, list.tocReloadCount = tocItems2
                    .size(); toRemove < list.tocReloadCount; toRemove++) {
                TocEntry toc = tocItems2.get(toRemove);
                if (!toc.completed.equals("Y"))
                    break;
            }
            list.tocReloadCount = toRemove;
            if (isCancelled())
                return null;
        }
        if (list.bookMarkReloadCount < list.bookMarkItems.size()) {
            list.bookMarkLoader.addBook(pageItems, list.settings);
            list.bookMarkLoaded = true;
            pageLoaded = true;
            int toRemove;
            for (toRemove = list.bookMarkReloadCount, list.bookMarkReloadCount = pageItems
                    .size(); toRemove < list.bookMarkReloadCount; toRemove++) {
                BookmarkItem item = pageItems.get(toRemove);
                if (!item.completeYn.equals("Y"))
                    break;
            }
            list.bookMarkReloadCount = toRemove;
            if (isCancelled())
                return null;
        }
        if (list.memoReloadCount < list.memoItems.size()) {
            list.memoLoader.insertBooks(noteItems, list.settings);
            list.memoLoaded = true;
            noteLoaded = true;
            int toRemove;
            for (toRemove = list.memoReloadCount, list.memoReloadCount = noteItems
                    .size(); toRemove < list.memoReloadCount; toRemove++) {
                AnnotationRecord note = noteItems.get(toRemove);
                if (!note.completeYn.equals("Y"))
                    break;
            }
            list.memoReloadCount = toRemove;
            if (isCancelled())
                return null;
        }
        if (list.imgReloadCount < list.imageItems.size()) {
            // The images and tables sections share one loader and are told apart by the last
            // argument, 1 here and 2 below.
            list.imageLoader.loadEntries(markItems, list.settings, 1);
            list.imgLoaded = true;
            markLoaded = true;
            int toRemove;
            for (toRemove = list.imgReloadCount, list.imgReloadCount = markItems
                    .size(); toRemove < list.imgReloadCount; toRemove++) {
                ImageTableEntry markEntry = markItems.get(toRemove);
                if (!markEntry.synced.equals("Y"))
                    break;
            }
            list.imgReloadCount = toRemove;
            if (isCancelled())
                return null;
        }
        if (list.tableReloadCount < list.tableItems.size()) {
            list.imageLoader.loadEntries(bookmarkItems, list.settings, 2);
            list.tableLoaded = true;
            bookmarkLoaded = true;
            int toRemove;
            for (toRemove = list.tableReloadCount, list.tableReloadCount = bookmarkItems
                    .size(); toRemove < list.tableReloadCount; toRemove++) {
                ImageTableEntry tableEntry = bookmarkItems.get(toRemove);
                if (!tableEntry.synced.equals("Y"))
                    break;
            }
            list.tableReloadCount = toRemove;
        }
        return null;
    }

    protected void onLoadFinished(Void data) {
        // The 30 ms delay goes through the list's message handler, so the adapter updates run on
        // that handler's thread rather than the worker thread.
        list.messageHandler.postDelayed(new TocRefreshRunnable(this), 30L);
    }

    @Override
    protected Object doInBackground(Object[] aobj) {
        // This is called with no arguments, so the varargs array is empty; the method reads only
        // the list's state.
        return loadInBackground();
    }

    @Override
    protected void onPostExecute(Object obj) {
        onLoadFinished((Void) obj);
    }

    @Override
    protected void onCancelled(Object obj) {
        // A cancelled load has moved the reload counts past the sections it finished, so the
        // newer load skips them: what it loaded still reaches the adapters.
        onLoadFinished(null);
    }

}
