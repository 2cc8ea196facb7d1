/*
 * Carries one image or table entry between TAG_LIST, the page and its list screen. It holds the
 * stored row fields, captions and HTML, the page worked out for the layout named by the layout
 * fields, and the checkbox state.
 */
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
  /** TAG_LIST anchor range beyond ANCHORNODE_ID */
  public int anchorOffset;
  public String focusNodeId = "";
  public int focusOffset;
  /** TAG_LIST layout key */
  public int screenOrientation;
  public int pageSpread;
  public int fontSize;
  public int lineHeight;
  public int fontType;
  public int textAlign;
  public int epubFormat;
  /** Order among the entries of one spine; -1 until paginated */
  public int sortOrder;

  /** Identity of the tag in the book: the same kind at the same anchor of the same spine */
  public String key() {
    // The key leaves out the layout fields, so a tag keeps the same key in every orientation and
    // font setting; spine 4, an image (1) at anchor "fig2" gives "4:1:fig2".
    return spineIndex + ":" + type + ":" + anchorId;
  }
}
