package com.calrovio.epub.reader.model;

/**
 * One shelf row: six BookItem cells, named in the order of the listeners' cell index (0 fileName,
 * 1 coverPath, 2 shareText, 3 tagName, 4 downloadUrl, 5 deletePath), each after an int type that
 * starts at zero.
 */
public class LayoutSettings {
  public int topType = 0;
  public BookItem fileName = new BookItem();
  public int bottomType = 0;
  public BookItem coverPath = new BookItem();
  public int leftType = 0;
  public BookItem shareText = new BookItem();
  public int rightType = 0;
  public BookItem tagName = new BookItem();
  public int columnType = 0;
  public BookItem downloadUrl = new BookItem();
  public int pageType = 0;
  public BookItem deletePath = new BookItem();
}
