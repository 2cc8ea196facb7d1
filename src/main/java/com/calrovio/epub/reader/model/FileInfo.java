package com.calrovio.epub.reader.model;

/**
 * Name, path and url of a file; all empty by default.
 */
public class FileInfo {
  public String name = "";
  public String path = "";
  public String url = "";
}
