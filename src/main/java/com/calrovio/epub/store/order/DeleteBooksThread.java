/*
 * Deletes the shelf's selected books on a background thread. The constructor sets the shelf's
 * exiting flag and shows a progress dialog before the thread starts. run then walks the book list.
 * For each selected book it deletes the book's directory, unless the path ends in .pdf, and calls
 * updateBook with false. Finally it clears the flag and sends message 500 to the refresh handler.
 */
package com.calrovio.epub.store.order;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.util.FileUtil;

class DeleteBooksThread extends Thread
{
	final BookShelfMain shelf;
	
	public DeleteBooksThread(BookShelfMain bookShelfMain)
	{
        this.shelf = bookShelfMain;
        shelf.exiting = true;
        shelf.showProgressDialog(shelf.getString(R.string.book_list_msg_deleting_book));
    }
	
	public void run() {
        for(int i = 0; i < shelf.books.size(); i++)
        {
            // deleteCount is checked before each entry and around each deletion, so setting it to
            // 1 stops the loop within one book, and the early return skips the refresh message.
            if(1 == shelf.deleteCount)
            {
            	shelf.exiting = false;
                return;
            }
            
            if (1 == ((BookItem) shelf.books.get(i)).selected)
            {
                if(1 == shelf.deleteCount)
                {
                	shelf.exiting = false;
                    return;
                }
                // PDF files are kept on disk; only the shelf entry is removed
                if(((BookItem) shelf.books.get(i)).epubDir.toLowerCase().endsWith(".pdf"))
                	shelf.bookRepository.updateBook(((BookItem) shelf.books.get(i)).bookId, false);
                else
                {
                    FileUtil.deletePath(((BookItem) shelf.books.get(i)).epubDir, true);
                	shelf.bookRepository.updateBook(((BookItem) shelf.books.get(i)).bookId, false);
                }
                if(1 == shelf.deleteCount)
                {
                	shelf.exiting = false;
                    return;
                }
            }
        }

        shelf.exiting = false;
        shelf.refreshHandler.sendEmptyMessage(500);
    }
}
