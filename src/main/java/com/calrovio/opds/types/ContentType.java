/*
 * These are Atom type keywords, not MIME types. MimeTypeParser tries them after the real MIME
 * types, and readText uses TEXT when no type is given and XHTML to decide whether to keep the
 * markup.
 */
package com.calrovio.opds.types;

import com.calrovio.opds.MimeSource;

/**
 * The type attribute of an Atom text or content element: plain text, escaped HTML or inline
 * XHTML.
 */
public enum ContentType implements MimeSource {

  TEXT("text"),
  HTML("html"),
  XHTML("xhtml");

  public final String mimeType;

  ContentType(String mt) {
    mimeType = mt;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }
}
