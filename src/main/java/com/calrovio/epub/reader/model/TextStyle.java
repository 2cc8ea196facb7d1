package com.calrovio.epub.reader.model;

/**
 * Text style; fontSize defaults to 11, alignment and line height to zero.
 */
public class TextStyle {
  public String name = "";

  public int lineHeight = 0;
  public int paragraphAlign = 0;
  public int fontSize = 11;
  public String fontFamily = "";
  public String fontStyle = "";
}
