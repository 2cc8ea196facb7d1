/*
 * An integer x and y offset for a page, both zero by default.
 */
package com.calrovio.epub.reader.model;

public class PageOffset {
  public int offsetX = 0;
  public int offsetY = 0;
}
