/*
 * Deletes each book in the shelf's list whose selected flag is 1, on a background thread. The
 * constructor shows a deleting progress dialog and sets loading, which stays true while the loop
 * runs. A batchIndex of 1, checked before and after each deletion, stops the loop early without
 * the completion message. Otherwise message 500 goes to the shelf's handler.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.BookItem;

class DeleteBooksThread extends Thread {

    final BookCollectionShelfList shelf;

    public DeleteBooksThread(BookCollectionShelfList shelf) {
	super();
	this.shelf = shelf;
	shelf.loading = true;
	shelf.showProgressDialog(shelf.getString(R.string.book_list_msg_deleting_book));
    }

    @Override
    public void run() {
	for(int i = 0; i < shelf.books.size(); i++) {
	    if(shelf.batchIndex == 1) {
		shelf.loading = false;
		return;
	    }

	    if(((BookItem) shelf.books.get(i)).selected == 1) {
		if(shelf.batchIndex == 1) {
		    shelf.loading = false;
		    return;
		}
		BookItem book = (BookItem) shelf.books.get(i);
		shelf.bookRepository.deleteBook(shelf.shelf.id, book.bookId);
		if(shelf.batchIndex == 1) {
		    shelf.loading = false;
		    return;
		}
	    }
	}
	shelf.loading = false;
	shelf.handler.sendEmptyMessage(500);
    }
}
