/*
 * A Runnable that carries one PageInfo to the highlight view. setPageInfoWithHandler posts it, so
 * setPageInfo runs 30 ms later on the view's handler thread.
 */
package com.calrovio.epub.reader.epub.view;

import com.calrovio.epub.reader.epub.data.PageInfo;

class PageInfoPoster implements Runnable {
  final EPubTtsHighlightView outer;
  final EPubTtsHighlightView view;
  final PageInfo pageInfo;

  PageInfoPoster(EPubTtsHighlightView outer, EPubTtsHighlightView view, PageInfo pageInfo) {
    this.outer = outer;
    this.view = view;
    this.pageInfo = pageInfo;
  }

  @Override
  public void run() {
    view.setPageInfo(pageInfo);
  }
}
