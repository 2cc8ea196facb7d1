/*
 * MimeTypeParser maps a type string to one of these by a case-insensitive exact match. ATOM also
 * catches any other type string that begins with its value.
 */
package com.calrovio.opds;

/**
 * The plain MIME types that feeds and their entries carry.
 */
public enum MimeTypes implements MimeSource {

  ATOM("application/atom+xml"),
  XHTML("application/xhtml+xml"),
  HTML("text/html"),
  EPUB("application/epub+zip"),
  PDF("application/pdf");

  public final String mimeType;

  MimeTypes(String mt) {
    mimeType = mt;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }
}
