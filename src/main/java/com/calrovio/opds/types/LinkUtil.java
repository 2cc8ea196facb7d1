/*
 * Static helpers that turn the raw hrefs of FeedLinkRef into usable addresses and pull the inline
 * payload out of a data address.
 */
package com.calrovio.opds.types;

import java.net.URI;

import com.calrovio.opds.feed.FeedLinkRef;

/**
 * Helpers for the addresses in a feed.
 */
public class LinkUtil {

  /**
   * Resolves href against base, the address of the document it came from. A malformed address
   * throws.
   */
  public static String resolve(String base, String href) throws Exception {
    // Uses java.net.URI resolution: an absolute href comes back unchanged, and a relative one
    // replaces the last path segment of base.
    return new URI(base).resolve(new URI(href)).toString();
  }

  /**
   * The address of link resolved against base, or "" when there is no link or its address cannot
   * be resolved.
   */
  public static String resolveUrl(String base, FeedLinkRef link) {
    // A missing link or an empty href gives "" without parsing anything.
    if (link == null || link.getHref().isEmpty()) {
      return "";
    }
    try {
      return resolve(base, link.getHref());
    } catch (Exception e) {
      // Errors are caught here, so callers get "" for every failure and need no try.
      return "";
    }
  }

  /**
   * The base64 payload of a "data:...;base64," address, or null for any other address.
   */
  public static String getBase64Data(String url) {
    if (url == null || !url.regionMatches(true, 0, "data:", 0, 5)) {
      return null;
    }
    int comma = url.indexOf(',');
    // The ;base64 marker must be the last parameter before the first comma, in any case. Example:
    // "data:image/png;base64,xyz" gives "xyz", while a data address without the marker gives null.
    // The payload is returned as is, not decoded.
    if (comma < 0 || !url.substring(0, comma).toLowerCase().endsWith(";base64")) {
      return null;
    }
    return url.substring(comma + 1);
  }
}
