package com.calrovio.epub.reader.model;

/**
 * Typed href reference; both fields empty by default.
 */
public class Reference {
  public String type = "";
  public String href = "";
}
