/*
 * Used both for link type attributes and for the type of Atom text elements. It returns shared
 * enum constants that callers compare by identity.
 */
package com.calrovio.opds.types;

import com.calrovio.opds.GenericMimeType;
import com.calrovio.opds.MimeSource;
import com.calrovio.opds.MimeTypes;

/**
 * Turns a MIME type string back into the constant whose getMimeType gives it.
 */
public class MimeTypeParser {

  /**
   * Spaces are ignored, so "application/atom+xml; profile=opds-catalog" is FEED. Another Atom type
   * gives MimeTypes.ATOM, and anything unknown (or null) gives GenericMimeType.NONE.
   */
  public static MimeSource parse(String mimeType) {
    if (mimeType == null) {
      return GenericMimeType.NONE;
    }
    // Only spaces are removed, so parameters written with or without spaces match the same
    // constant; the matches below also ignore case.
    String mt = mimeType.replace(" ", "");
    // Order matters: feed types first, then plain MIME types, then the Atom text keywords. The
    // first exact match wins.
    for (FeedMimeType t : FeedMimeType.values()) {
      if (t.getMimeType().equalsIgnoreCase(mt)) return t;
    }
    for (MimeTypes t : MimeTypes.values()) {
      if (t.getMimeType().equalsIgnoreCase(mt)) return t;
    }
    for (ContentType t : ContentType.values()) {
      if (t.getMimeType().equalsIgnoreCase(mt)) return t;
    }
    // A final prefix test catches any other Atom type with parameters, so such a link still counts
    // as navigation in getLink.
    if (mt.toLowerCase().startsWith(MimeTypes.ATOM.getMimeType())) {
      return MimeTypes.ATOM;
    }
    return GenericMimeType.NONE;
  }
}
