/*
 * Plain holder; counts start at 0 and texts empty, so an unfilled entry points at spine 0, page 0.
 */
package com.calrovio.epub.reader.model;

/**
 * Page-list entry of a spine, built by SpineDao from TOC_LIST and SPINE_LIST.
 */
public class NavPoint {
  public int spineIndex;
  public String title = "";
  public String fragmentId = "";
  public int tocPage;
  public int totalPage;
  public int distancePage;
  public String completeYn = "";
  public int bookPageCount;
}
