package com.calrovio.epub.reader.model;

/**
 * Navigation entry; expanded and visible default to "N", while level and index start at -1.
 */
public class NavPoint2 {
  public int anchor = 0;
  public String title = "";
  public int level = -1;
  public String href = "";
  public int index = -1;
  public int parentIndex = 0;
  public int childCount = 0;
  public String expanded = "N";
  public String visible = "N";
  public int position = 0;
  public String text = "";
}
