/*
 * Collects what the page reports about one media element. Either set width and height directly and
 * call validate(), or set left, top, right and bottom and call prepare(), which works out the size
 * first and then validates.
 */
package com.calrovio.epub.reader.model;

import java.util.Locale;

/**
 * An audio or video element found in a page: its type ("audio" or "video"), source, box in view
 * pixels and play options, the poster image, and the key material for reading a protected poster.
 * Fill it, then call validate() before a layer is built from it.
 */
public class MediaInfo {
  public String type = "";
  public String src = "";
  public String id = "";
  /** 1 starts playback when the layer is shown */
  public int autoStart = 0;
  public int repeat = 0;
  /** 1 hides the playback controls */
  public int hideControls = 0;
  public String alt = "";
  public String label = "";
  public String subtitle = "";
  public String description = "";
  public String poster = "";

  public int left = 0;
  public int top = 0;
  public int width = 0;
  public int height = 0;

  /** Key, sub key and DRM key passed to the protected file reader */
  public String drmKey = "";
  public String drmIv = "";
  public String drmType = "";

  /**
   * Makes the row read from the page safe for the layers, which compare type with "audio" and
   * "video" and use src as a path: null texts become empty, type is trimmed and lower-cased (page
   * scripts may report tag names as "VIDEO"), src is trimmed, and a negative size becomes 0.
   */
  public void validate() {
    // Locale.US keeps the lower-casing independent of the device language, so " VIDEO " always
    // becomes "video".
    type = (type == null) ? "" : type.trim().toLowerCase(Locale.US);
    src = (src == null) ? "" : src.trim();
    if (id == null) {
      id = "";
    }
    if (alt == null) {
      alt = "";
    }
    // Only these fields are cleaned; label, subtitle, description, poster and the key texts stay
    // as they were set, null included.
    if (width < 0) {
      width = 0;
    }
    if (height < 0) {
      height = 0;
    }
  }

  /** Right and bottom edge in the page, the page the media lies on, and the spine (section) it belongs to */
  public int right = 0;
  public int bottom = 0;
  public int page = 0;
  public int section = 0;

  /** Takes the size from the edges, then cleans the values as validate does. */
  public void prepare() {
    // Example: left 100 and right 340 give width 240; a right edge below the left gives a negative
    // width, which validate turns into 0.
    width = right - left;
    height = bottom - top;
    validate();
  }
}
