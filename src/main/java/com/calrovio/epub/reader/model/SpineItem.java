/*
 * Filled in two stages: OpfParser sets the spine fields, then the page tables add the layout key,
 * page counts and highlight cache for the current layout. Texts start empty and ints at 0.
 */
package com.calrovio.epub.reader.model;

/**
 * One spine entry: an OpfParser itemref (href and media overlay) and its SPINE_LIST row with the
 * page counts of the current layout.
 */
public class SpineItem {
  /** Book and layout key of the SPINE_LIST row */
  public String companyId = "";
  public String loginId = "";
  public String bookId = "";
  public int screenOrientation;
  public int pageSpread;
  public int fontSize;
  public int lineHeight;
  public int fontType;
  public int textAlign;

  /** OpfParser fills spineIndex, href and the media overlay; the page tables add the rest */
  public int spineIndex;
  public String opfDir = "";
  public String href = "";
  public String overlayId = "";
  public String overlayHref = "";
  public String title = "";
  public int totalPage;
  /**
   * Example: if the last spine has totalPage 12 and distancePage 188, bookPageCount is 200.
   */
  public int distancePage;
  public String completeYn = "";
  /** Pages of the whole book: the last spine's totalPage plus its distancePage */
  public int bookPageCount;
  /** The spine's highlight cache: the encoded highlights, their colours and count, and "Y" once loaded */
  public String highlightData = "";
  public String highlightColor = "";
  public int highlightCount;
  public String highlightLoaded = "";
}
