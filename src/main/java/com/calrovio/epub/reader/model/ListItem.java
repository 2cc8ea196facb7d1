package com.calrovio.epub.reader.model;

import android.graphics.drawable.Drawable;

/**
 * List row; itemType defaults to 1, itemId to -1, with no icon.
 */
public class ListItem {
  public int itemType = 1;
  public int itemId = -1;
  public String title = "";
  public Drawable icon = null;
  public boolean checked = false;
}
