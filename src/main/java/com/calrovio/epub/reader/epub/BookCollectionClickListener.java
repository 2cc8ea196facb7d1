/*
 * Deletes one entry from a BookCollectionList when a dialog button is clicked, whichever button it
 * was.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

/**
 * The click listener.
 */
class BookCollectionClickListener implements DialogInterface.OnClickListener
{
    final BookCollectionList collectionList;
    /**
     * Index fixed when the listener is built and passed unchanged to deleteCollection at click
     * time.
     */
    final int position;
    
    BookCollectionClickListener(BookCollectionList collectionList, int position)
    {
        this.collectionList = collectionList;
        this.position = position;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        collectionList.deleteCollection(position);
    }
}
