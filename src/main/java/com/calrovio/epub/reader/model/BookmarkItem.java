package com.calrovio.epub.reader.model;

/**
 * One bookmark: BOOKMARK_LIST row and its page in the current layout.
 */
public class BookmarkItem {
  public String companyId = "";
  public String loginId = "";
  public String bookId = "";
  public int spineIndex;
  public String bookmarkDate = "";
  public String tocText = "";
  public String bookmarkText = "";
  public String anchorNodeId = "";
  public int anchorOffset;
  public String focusNodeId = "";
  public int focusOffset;
  public String col2 = "";

  /** Page within the spine, the spine's DISTANCE_PAGE and COMPLETE_YN */
  public int page;
  public int distancePage;
  public String completeYn = "";
}
