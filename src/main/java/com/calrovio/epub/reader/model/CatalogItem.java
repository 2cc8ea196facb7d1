/*
 * Plain holder for one catalog row; texts start empty, userSeq at 0 and selected false until the
 * list fills them.
 */
package com.calrovio.epub.reader.model;

/**
 * One OPDS catalog: OPDS_CATALOG_LIST row.
 */
public class CatalogItem {
  public String catalogId = "";
  public String name = "";
  public String url = "";
  public String defaultYn = "";
  public int userSeq;
  /** The row chosen in the list's edit mode. */
  public boolean selected = false;
}
