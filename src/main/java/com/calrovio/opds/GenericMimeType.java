/*
 * Gives a MimeSource for anything with no known type: MimeTypeParser falls back to NONE, and logo
 * and author links are built with it.
 */
package com.calrovio.opds;

/**
 * The MIME type of something that names none.
 */
public enum GenericMimeType implements MimeSource {

  NONE("");

  public final String mimeType;

  GenericMimeType(String mt) {
    mimeType = mt;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }
}
