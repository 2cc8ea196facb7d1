package com.calrovio.epub.reader.model;

import com.calrovio.epub.service.store.StoreRequestParams;

/**
 * Adds a version number, starting at zero, to store request parameters.
 */
public class BaseSettings extends StoreRequestParams {
  public int version = 0;
  /** Action code of a shelf or open request (see ReaderMainActivity.handleBookAction) */
  public int status = 0;
  public boolean commercial = false;
}
