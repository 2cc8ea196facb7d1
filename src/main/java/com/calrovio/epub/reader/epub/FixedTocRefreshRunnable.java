/*
 * Runnable that calls restoreTabState on the FixedTocList it was given, so that call can be posted
 * or scheduled.
 */
package com.calrovio.epub.reader.epub;

/**
 * Task: update the toc list
 */
class FixedTocRefreshRunnable implements Runnable
{
    final FixedTocList tocList;
    
    FixedTocRefreshRunnable(FixedTocList tocList)
    {
        this.tocList = tocList;
    }
    
    @Override
    public void run()
    {
        tocList.restoreTabState();
    }
}
