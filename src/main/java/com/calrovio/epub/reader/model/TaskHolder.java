package com.calrovio.epub.reader.model;

import android.os.Handler;

/**
 * A queued pagination: a book and handler with the spine item's opfDir, href and spineIndex, -1
 * by default.
 */
public class TaskHolder {
  public BookInfo bookInfo = null;
  public Handler handler = null;
  public String opfDir = "";
  public String href = "";
  public int spineIndex = -1;
}
