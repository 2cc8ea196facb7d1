/*
 * Carries one bookmark between the BOOKMARK_LIST table, the reader page and the bookmark list. It
 * holds the stored row fields, the page position worked out for the current layout, the
 * reader-side record and sync data, and the list's checkbox state. Texts start empty and numbers
 * at zero.
 */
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
  /**
   * Anchor and focus are the two ends of the marked text, each given as a node id and a character
   * offset in that node.
   */
  public String anchorNodeId = "";
  public int anchorOffset;
  public String focusNodeId = "";
  public int focusOffset;
  public String col2 = "";

  /** Page within the spine, the spine's DISTANCE_PAGE and COMPLETE_YN */
  public int page;
  public int distancePage;
  public String completeYn = "";
  /** Reader side: the record's key, its kind, the book file it belongs to and the page url built for it */
  public String uuid = "";
  public int annotationType;
  public String filePath = "";
  public String pageUrl = "";
  /** Reader side: the remote copy's id, text and time, and the sync state */
  public String remoteId = "";
  public String remoteText = "";
  public String remoteTime = "";
  public String syncInfo = "";
  /** Reader side: the option text passed to the page natives (last argument) */
  public String option = "";
  public boolean found;
  public boolean valid;
  /** List state: checkbox shown (selectMode 1) and checked (checkState 1) */
  public int selectMode;
  public int checkState;

  /** The row key that the page hands back for a bookmark it finds: company,login,book,spine,date; */
  public String getKey() {
    // Example: company "A", login "B", book "C", spine 3 and date "D" give "A,B,C,3,D;".
    return companyId + "," + loginId + "," + bookId + "," + spineIndex + "," + bookmarkDate + ";";
  }
}
