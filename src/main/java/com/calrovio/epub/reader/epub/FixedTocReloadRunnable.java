/*
 * Runnable wrapping a single restoreTabState call on the given FixedTocList, for use wherever a
 * Runnable is expected.
 */
package com.calrovio.epub.reader.epub;

/**
 * Task: update the toc list
 */
class FixedTocReloadRunnable implements Runnable
{
    final FixedTocList tocList;
    
    FixedTocReloadRunnable(FixedTocList tocList)
    {
        this.tocList = tocList;
    }
    
    @Override
    public void run()
    {
        tocList.restoreTabState();
    }
}
