package com.calrovio.epub.reader.model;

/**
 * Reader settings; pageMode starts at 1 and fontSize at 10.
 */
public class ReaderSettings extends BaseSettings {
  public int theme = 0;
  public int pageMode = 1;
  public int fontSize = 10;
  public BookItem bookItem = new BookItem();
  public int brightness = 0;
}
