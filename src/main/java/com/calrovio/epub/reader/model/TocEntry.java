/*
 * Filled in stages: TocParser sets the parsed fields, the page tables add the layout key and page
 * data, and the list sets its own state. The type field also serves progress entries, where
 * current and total count the work done.
 */
package com.calrovio.epub.reader.model;

/**
 * One table-of-contents entry: TocParser output and TOC_LIST row. COL_1 tells the toc ("1"),
 * landmarks ("2"), page list ("3") and list of illustrations ("4") apart.
 */
public class TocEntry {
  /** Book and layout key of the TOC_LIST row */
  public String companyId = "";
  public String loginId = "";
  public String bookId = "";
  public int screenOrientation;
  public int pageSpread;
  public int fontSize;
  public int lineHeight;
  public int fontType;
  public int textAlign;

  /** TocParser fills tocIndex, text, src, playOrder and depth */
  public int tocIndex;
  public String text = "";
  public String src = "";
  public int playOrder;
  public int depth;
  public int spineIndex;
  public String fragmentId = "";

  /** Page of the entry within its spine, the spine's DISTANCE_PAGE and COMPLETE_YN */
  public int page;
  public int distance;
  public String completed = "";

  /** List state: the entry holding the current page, and the selected row */
  public boolean currentYn;
  public boolean selected;
  /** The kind: the TOC section (COL_1) or a progress entry's (e.g. "MathML" conversion); current of total */
  public String type = "";
  /**
   * For a progress entry, current 3 and total 10 mean three of ten items are done.
   */
  public int current;
  public int total;
}
