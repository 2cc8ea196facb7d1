package com.calrovio.epub.reader.epub.view;

import android.view.View;

import com.calrovio.epub.reader.epub.control.PageController;

/**
 * Host that attaches the highlight view and keeps it in step with paging and speech. No value
 * ranges are set here.
 */
public interface HighlightHost {
  public abstract void releaseResources();
  public abstract void attachView(View view, int highlightViewId);
  public abstract void refresh();
  public abstract void scrollToPage(int pagination);
  
  public abstract void setPageController(PageController pageController);
  public abstract void setPageMode(int pageMode);
  public abstract void setCurrentPage(int currentPage);
  public abstract void highlightPage(int base);
  
  public abstract boolean isTtsActive();
}
