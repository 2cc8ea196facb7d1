/*
 * Registers the list's stored pre-draw listener on the contents layout; as a Runnable, the
 * registration happens whenever it is posted and run.
 */
package com.calrovio.epub.reader.epub;

class PreDrawRegistrar implements Runnable {

    final BookCollectionList list;

    PreDrawRegistrar(BookCollectionList listactivity) {
        list = listactivity;
    }

    @Override
    public void run() {
        list.contentsLayout.getViewTreeObserver().addOnPreDrawListener(
                list.preDrawListener);
    }
}
