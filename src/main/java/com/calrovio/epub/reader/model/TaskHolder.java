package com.calrovio.epub.reader.model;

import android.os.Handler;

/**
 * Bundles a book, handler, key and tag with a task id, -1 by default.
 */
public class TaskHolder {
  public BookInfo bookInfo = null;
  public Handler handler = null;
  public String key = "";
  public String tag = "";
  public int taskId = -1;
}
