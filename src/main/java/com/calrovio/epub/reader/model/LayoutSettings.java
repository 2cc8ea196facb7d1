package com.calrovio.epub.reader.model;

/**
 * Each side, the column and the page pair an int type with a BookItem; every type starts at zero.
 */
public class LayoutSettings {
  public int topType = 0;
  public BookItem top = new BookItem();
  public int bottomType = 0;
  public BookItem bottom = new BookItem();
  public int leftType = 0;
  public BookItem left = new BookItem();
  public int rightType = 0;
  public BookItem right = new BookItem();
  public int columnType = 0;
  public BookItem column = new BookItem();
  public int pageType = 0;
  public BookItem page = new BookItem();
}
