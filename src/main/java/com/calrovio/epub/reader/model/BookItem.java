/*
 * Plain data row for the book shelf. One object carries either the BOOK_BUY_LIST or the BOOK_LIST
 * column group, chosen by itemType, plus selection, catalog-tile and cover state. Every text field
 * starts as an empty string, not null, and the flags are "Y" texts or 0/1 ints, so callers can
 * compare them with equals or == without null checks.
 */
package com.calrovio.epub.reader.model;

import android.graphics.Bitmap;

/**
 * One shelf entry: a BOOK_BUY_LIST row (itemType 1) or a BOOK_LIST row (itemType 2), with its
 * file and selection state.
 */
public class BookItem {
  /**
   * 1 means the BOOK_BUY_LIST fields below are the filled ones and 2 the BOOK_LIST fields; the
   * other group keeps its empty defaults.
   */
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
  /** 1 while the entry is selected in the shelf's edit mode */
  public int selected = 0;

  /** BOOK_BUY_LIST columns */
  public int bookIndex;
  public String gubn = "";
  public String bookPath = "";
  public String bookThumbPath = "";
  public String bookSize = "";
  /** "Y" when the book is on the device (imported), so it opens from the shelf */
  public String downloaded = "";
  /** "Y" while the store book downloads, and while its download waits to start (pending) */
  public String downloading = "";
  public String pending = "";

  /** BOOK_LIST columns */
  public String epubFileName = "";
  public String opfDir = "";
  public String coverImg = "";
  public String drmId = "";
  public String drmVersion = "";
  public String editYn = "";
  /** 1 when the book belongs to the current or the default login, so it may be selected */
  public int selectable;

  /** "Y" for the shelf's first tile (catalogs or collections), with its entry count */
  public String catalogEntry = "";
  public int count;
  /** Cover bitmap cached by the thumbnail loader */
  public Bitmap cover = null;

  /** File of the book, kept across list reloads */
  public FileInfo fileInfo = new FileInfo();
}
