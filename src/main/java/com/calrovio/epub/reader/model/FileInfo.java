package com.calrovio.epub.reader.model;

/**
 * Name, path and url of a file; all empty by default.
 */
public class FileInfo {
  public String name = "";
  public String path = "";
  public String url = "";
  /** A note to save: its text, its position (cfi) and its annotation key */
  public String text = "";
  public String cfi = "";
  public String annotationKey = "";
}
