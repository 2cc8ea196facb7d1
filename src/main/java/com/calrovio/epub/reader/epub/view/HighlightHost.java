package com.calrovio.epub.reader.epub.view;

import android.view.View;

import com.calrovio.epub.reader.epub.control.PageController;

/**
 * The reader option panel as ReaderFontController drives it: shown under an anchor, told the
 * current values, and reporting the user's choices to its PageController.
 */
public interface HighlightHost {
  public abstract void dismiss();
  public abstract void show(View anchor, int limitY);
  public abstract void refresh();
  public abstract void setLineHeight(int lineHeight);
  
  public abstract void setListener(PageController controller);
  public abstract void setParagraphAlign(int align);
  public abstract void setPageViewMode(int mode);
  public abstract void setTheme(int theme);
  
  public abstract boolean isShowing();
}
