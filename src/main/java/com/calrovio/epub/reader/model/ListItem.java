package com.calrovio.epub.reader.model;

import android.graphics.drawable.Drawable;

/**
 * List row; type defaults to 1 (2 marks a secondary entry), titleResId to -1, with no icon.
 */
public class ListItem {
  public int type = 1;
  public int titleResId = -1;
  public String title = "";
  public Drawable icon = null;
  public boolean checked = false;
  /** Shows the separator line of the row */
  public boolean separated = false;
}
