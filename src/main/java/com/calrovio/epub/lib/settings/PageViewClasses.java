/*
 * Names the classes for the reflow one-page, two-page and scroll views and for the two
 * fixed-layout views, and defaults to five classes from the reader epub package.
 * ReaderView.setupViews takes one of these objects.
 */
package com.calrovio.epub.lib.settings;

import com.calrovio.epub.reader.epub.FixedLayoutBook;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;

public class PageViewClasses {

    /**
     * Raw Class fields accept any class, and nothing here checks what is assigned.
     */
    public Class reflowOnePage;
    public Class reflowTwoPage;
    public Class reflowScroll;

    public Class fixedLayout;
    public Class fixedLayoutOnePage;

    /**
     constructor
     */
    public PageViewClasses() {

        reflowOnePage = ReflowBookOnePage.class;
        reflowTwoPage = ReflowBookTwoPage.class;
        reflowScroll = ReflowBookScrollPage.class;

        fixedLayout = FixedLayoutBook.class;
        fixedLayoutOnePage = FixedLayoutBookOnePage.class;
    }
}
