/*
 * Main-thread step of ListLoadTask that copies the task's loaded lists into the contents adapters.
 * Only sections whose loaded flag the task set are replaced.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.model.TocEntry;

class TocRefreshRunnable implements Runnable {

    final ListLoadTask task;

    TocRefreshRunnable(ListLoadTask listloadtask) {
        task = listloadtask;
    }

    @Override
    public void run() {
        if (task.tocLoaded) {
            // If no current entry is known yet, it is searched for in the list's existing items.
            // Otherwise the entry at the stored index in the new list is marked current before the
            // adapter receives it.
            if (!task.list.currentTocFound)
                task.list.findCurrentTocEntry(task.list.tocItems);
            else
                ((TocEntry) task.tocItems2.get(task.list.currentTocIndex)).currentYn = true;
            task.list.tocAdapter.setItems(task.tocItems2);
        }
        if (task.pageLoaded)
            task.list.bookMarkAdapter.setItems(task.pageItems);
        if (task.noteLoaded)
            task.list.memoAdapter.setItems(task.noteItems);
        if (task.markLoaded)
            task.list.imgAdapter.setItems(task.markItems);
        if (task.bookmarkLoaded)
            task.list.tableAdapter.setItems(task.bookmarkItems);
    }
}
