package com.calrovio.epub.reader.model;

/**
 * Href and its fallback href; both fields empty by default.
 */
public class Reference {
  public String fallback = "";
  public String href = "";
}
