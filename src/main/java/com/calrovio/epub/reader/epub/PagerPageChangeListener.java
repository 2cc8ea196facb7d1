/*
 * Turns the one-page fixed-layout reader's page when its ViewPager reports a selected page, using
 * the reader's pageDirection and pageChangePending fields. The selected index itself is never
 * read, and the scroll callbacks do nothing.
 */
package com.calrovio.epub.reader.epub;

import android.support.v4.view.ViewPager;

class PagerPageChangeListener implements ViewPager.OnPageChangeListener {
    final FixedLayoutBookOnePage page;

    PagerPageChangeListener(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void onPageSelected(int arg0) {
        // One-shot flag: the next selection is swallowed and clears it. A direction other than 0
        // or 1 turns nothing.
        if( page.pageChangePending ) {
            page.pageChangePending = false;
        } else if (page.pageDirection == 0)  page.turnPage(2); //다음 페이지
        else if (page.pageDirection == 1)   page.turnPage(1); //이전 페이지

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

}
