package com.calrovio.epub.reader.model;

/**
 * Text style; fontSize defaults to 11, the two message flags to zero.
 */
public class TextStyle {
  public String name = "";

  public int noArgFlag = 0;
  public int argumentFlag = 0;
  public int fontSize = 11;
  public String fontFamily = "";
  public String fontStyle = "";
}
