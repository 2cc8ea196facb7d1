/*
 * Plain holder for one bookmark or pen row, joined with the position and list state that the
 * reader works out for it. The first block copies the table's layout key. The row matches a layout
 * only when orientation, spread, font size, line height, font type and text align all agree. The
 * remaining fields are either stored row data or state for the list and the reader, and nothing in
 * this class keeps them consistent.
 */
package com.calrovio.epub.reader.model;

/**
 * A bookmark or pen (highlight, underline, memo) record: BOOKMARK_LIST or PEN_LIST row and its
 * page in the current layout. penDate holds BOOKMARK_DATE or PEN_DATE.
 */
public class AnnotationRecord {
  /** Book and layout key of the row */
  public String companyId = "";
  public String loginId = "";
  public String bookId = "";
  public int screenOrientation;
  public int pageSpread;
  public int fontSize;
  public int lineHeight;
  public int fontType;
  public int textAlign;

  public int spineIndex;
  public String penDate = "";
  public String tocText = "";
  public String bookmarkText = "";
  public String selectionText = "";
  public String memoText = "";
  public String memoDate = "";
  public int hasMemo;
  public int memoFlag;
  /** COL_2: the highlight colour or the underline/strikethrough style */
  public int highlightStyle;
  /** COL_3 */
  public String extraData = "";
  public String uuid = "";

  /** Selected range: start and end node ids with their offsets */
  public String anchorNodeId = "";
  /**
   * The two node ids and offsets together mark the selection's start and end points.
   */
  public int anchorOffset;
  public String focusNodeId = "";
  public int focusOffset;

  /** Page within the spine, the spine's DISTANCE_PAGE and COMPLETE_YN */
  public int page;
  public int distancePage;
  public String completeYn = "";
  /** List state: checkbox shown (selectMode 1) and checked (checkState 1) */
  public int selectMode;
  /**
   * selectMode and checkState are separate: a row can show its checkbox without being checked.
   */
  public int checkState;
  /** Reader side: 0 highlight, 1 underline, 2 strike-through */
  public int kind;
  /** Reader side: the chapter file the record lies in, and the book's folder */
  public String chapterPath = "";
  public String filePath = "";
  /** Reader side: the record's pen layer in the page, and its place among the page's layers */
  public int highlightId;
  public int layerIndex;
  /** Reader side: the option text passed with the record to the page natives (last argument) */
  public String option = "";
  /** Reader side: whether a hit test found the record overlapping another */
  public boolean foundOverlap;
}
