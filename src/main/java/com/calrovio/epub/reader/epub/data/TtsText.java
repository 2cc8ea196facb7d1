/*
 * An immutable record of one spoken span: its page and utterance index, locale, the rectangles
 * covering its text, their bounds and the text itself. The highlight view draws the rects for the
 * page whose index matches.
 */
package com.calrovio.epub.reader.epub.data;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Locale;

public final class TtsText {
  public final int pageIndex;
  public final int utteranceIndex;
  public final Locale locale;
  public final ArrayList<Rect> rects;
  public final Rect bounds;
  public final String text;

  public TtsText(int pageIndex, int utteranceIndex, Locale locale, 
      ArrayList<Rect> rects, Rect bounds, String text) {
    this.pageIndex = pageIndex;
    this.utteranceIndex = utteranceIndex;
    this.locale = locale;
    this.rects = rects;
    this.bounds = bounds;
    this.text = text;
  }
}
