package com.calrovio.epub.reader.model;

/**
 * Chapter link: href plus optional fragment; index starts at zero.
 */
public class ChapterRef {
  public String title = "";
  public String href = "";
  public int index = 0;
  public String fragment = "";
}
