package com.calrovio.epub.reader.model;

/**
 * Download result: file name, display name, list index (zero by default) and message.
 */
public class ChapterRef {
  public String fileName = "";
  public String displayName = "";
  public int index = 0;
  public String message = "";
}
