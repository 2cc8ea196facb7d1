package com.calrovio.epub.reader.epub.control;

import com.calrovio.epub.reader.epub.data.TtsState;

/**
 * Listener of the reader option panel: the font rows, font size, line height, alignment, page
 * view mode and theme chosen in the panel.
 */
public interface PageController {
  public abstract void selectFont(int index);
  public abstract void downloadFont(int index);
  public abstract int getFontCount();
  public abstract void deleteFont(int index);
  public abstract void setLineHeight(int lineHeight);
  public abstract void setParagraphAlign(int align);
  public abstract void setPageViewMode(int mode);
  public abstract void setTheme(int theme);
  public abstract TtsState getFontItem(int index);
  public abstract String getCurrentFontName();
  public abstract void changeFontSize(boolean bigger);
  public abstract void requestRefresh();
  public abstract void onPanelClosed();
}
