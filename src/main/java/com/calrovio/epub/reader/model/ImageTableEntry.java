package com.calrovio.epub.reader.model;

/**
 * One image (TAG_TYPE 1) or table (TAG_TYPE 2) of a book: TAG_LIST row and its page.
 */
public class ImageTableEntry {
  public String companyId = "";
  public String loginId = "";
  public String bookId = "";
  public int spineIndex;
  public String tagDate = "";
  public String tocText = "";
  public String anchorId = "";
  public int type;
  public String imagePath = "";
  /** IMG_ALT of an image, TABLE_CAPTION of a table */
  public String caption = "";
  public String tableHtml = "";
  public String tablePagePath = "";
  public String headHtml = "";
  public int page;
  /** DISTANCE_PAGE of the spine */
  public int pageOffset;
  public String completeYn = "";
  public String synced = "";
  /** List state: checkbox shown (selectMode 1) and checked (checkState 1) */
  public int selectMode;
  public int checkState;
}
