/*
 * Plain holder for one hit: the node ids and offsets mark the match in the page, leftValue and
 * topValue place it, and selected marks the row picked in the list.
 */
package com.calrovio.epub.reader.model;

/**
 * One text-search hit: SEARCH_TEXT_LIST row, its page and its position on the page.
 */
public class SearchResult {
  public int spineIndex;
  public String searchText = "";
  public String tocText = "";
  public String fullTextInRange = "";
  public int spanStart;
  public String startNodeId = "";
  public int startOffset;
  public String endNodeId = "";
  public int endOffset;
  public int leftValue;
  public int topValue;
  public int page;
  public int distancePage;
  public boolean selected;
}
