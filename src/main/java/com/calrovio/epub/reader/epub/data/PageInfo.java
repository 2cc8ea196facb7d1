/*
 * Describes where one page sits on the highlight view: which side, its index and page count,
 * bounds rectangle and scroll offset.
 */
package com.calrovio.epub.reader.epub.data;

import android.graphics.Rect;

import com.calrovio.epub.lib.types.PageSide;

public final class PageInfo {
  public PageSide pageSide = PageSide.SINGLE;
  public int pageIndex = 0;
  public int pageCount = 1;
  public Rect bounds = null;
  public float offsetX = 0.0f;
  public float offsetY = 0.0f;
}
