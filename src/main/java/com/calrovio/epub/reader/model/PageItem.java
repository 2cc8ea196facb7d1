/*
 * Each slot n repeats the same four fields (indexN, existsN, pathN, fixedBookMarkN), so code that
 * changes one slot must change all four together. The bitmaps start null and belong to this item
 * until the list recycles them.
 */
package com.calrovio.epub.reader.model;

import android.graphics.Bitmap;

/**
 * One row of fixed-layout pages: up to four spine pages, slot 1 and 2 being the left and right page
 * of a spread. An empty slot has index -1, exists false and an empty path.
 */
public class PageItem {
  public int index1 = -1;
  public boolean exists1;
  public String path1 = "";
  public int fixedBookMark1;

  public int index2 = -1;
  public boolean exists2;
  public String path2 = "";
  public int fixedBookMark2;

  public int index3 = -1;
  public boolean exists3;
  public String path3 = "";
  public int fixedBookMark3;

  public int index4 = -1;
  public boolean exists4;
  public String path4 = "";
  public int fixedBookMark4;
  /** Thumbnails shown for the item, recycled when the list goes */
  public Bitmap thumbnail;
  public Bitmap largeThumbnail;
  public Bitmap smallThumbnail;
  public Bitmap coverImage;
}
