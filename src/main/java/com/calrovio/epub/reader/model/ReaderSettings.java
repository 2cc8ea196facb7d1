package com.calrovio.epub.reader.model;

/**
 * Reader settings; pageMode starts at 1 and fontSize at 10.
 */
public class ReaderSettings extends BaseSettings {
  public int theme = 0;
  public int pageMode = 1;
  public int fontSize = 10;
  public BookItem item = new BookItem();
  public int brightness = 0;

  /**
   * Shelf action payload: type 1 download list, 2 book action, with the row index, sub code,
   * position and file path.
   */
  public int type = 0;
  public int index = 0;
  public int subCode = 0;
  public int position = 0;
  public String path = "";
}
