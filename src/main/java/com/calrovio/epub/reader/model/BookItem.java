package com.calrovio.epub.reader.model;

/**
 * One shelf entry: a BOOK_BUY_LIST row (itemType 1) or a BOOK_LIST row (itemType 2), with its
 * file and selection state.
 */
public class BookItem {
  public int itemType;
  public String companyId = "";
  public String loginId = "";
  public String bookId = "";
  public String title = "";
  public String author = "";
  public String publisher = "";
  public String epubDir = "";
  public int nowPage;
  public int nowTotalPage;
  public String selectedYn = "";

  /** BOOK_BUY_LIST columns */
  public int bookIndex;
  public String gubn = "";
  public String bookPath = "";
  public String bookThumbPath = "";
  public String bookSize = "";
  public String bookImportedYn = "";
  public String downloadingYn = "";

  /** BOOK_LIST columns */
  public String epubFileName = "";
  public String opfDir = "";
  public String coverImg = "";
  public String drmId = "";
  public String drmVersion = "";
  public String editYn = "";
  public String savedYn = "";
  /** 1 when the book belongs to the current or the default login */
  public int ownerFlag;

  /** File of the book, kept across list reloads */
  public FileInfo fileInfo = new FileInfo();
}
