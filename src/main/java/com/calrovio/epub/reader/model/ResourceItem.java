/*
 * Describes a sized item: an id of -1 until set, a name, width, height and MIME type.
 */
package com.calrovio.epub.reader.model;

public class ResourceItem {
  public int id = -1;
  public String name = "";
  public int width = 0;
  public int height = 0;
  public String mimeType = "";
}
