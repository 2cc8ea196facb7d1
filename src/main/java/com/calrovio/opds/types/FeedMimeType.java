/*
 * OPDS catalog media types built from the Atom type plus profile parameters; NAV_FEED and ACQ_FEED
 * append a kind to FEED's string, so FEED must be declared before them.
 */
package com.calrovio.opds.types;

import com.calrovio.opds.MimeTypes;

public enum FeedMimeType implements com.calrovio.opds.MimeSource {

  FEED(MimeTypes.ATOM.mimeType + ";profile=opds-catalog"),
  NAV_FEED(FEED.mimeType + ";kind=navigation"),
  ACQ_FEED(FEED.mimeType + ";kind=acquisition"),
  ENTRY(MimeTypes.ATOM.mimeType + ";type=entry;profile=opds-catalog");

  public final String mimeType;

  FeedMimeType (String mt) {
    mimeType = mt;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }
}
