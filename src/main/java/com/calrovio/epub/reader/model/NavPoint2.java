package com.calrovio.epub.reader.model;

/**
 * Navigation entry; expanded and selected default to "N", while level and index start at -1.
 */
public class NavPoint2 {
  public int id = 0;
  public String title = "";
  public int level = -1;
  public String href = "";
  public int index = -1;
  public int depth = 0;
  public int playOrder = 0;
  public String expanded = "N";
  public String selected = "N";
  public int offset = 0;
  public String text = "";
}
