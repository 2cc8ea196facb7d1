/*
 * One instance is shared by reference: the measuring screen writes it, and the adapters and cover
 * loaders read it later, so it must be filled before they lay out rows. A zero left in any field
 * means measuring has not run yet.
 */
package com.calrovio.epub.reader.model;

/**
 * Shelf-grid metrics, not a database helper. The shelf and catalog screens measure their hidden
 * guide views into it (sizes in px), work out the columns, gaps and visible rows, and hand it to
 * the adapters and cover loaders, which fit covers and rows to it. Everything starts at zero.
 */
public class DatabaseHelper {
  public int screenWidth = 0;
  /**
   * Pixels per dp; while it is still 0 it must not be used as a divisor.
   */
  public float density = 0;
  /** Books the list will hold in all, including those not loaded yet */
  public int totalCount = 0;

  /** Cover box of a list row */
  public int listCoverWidth = 0;
  public int listCoverHeight = 0;

  /** Cover box of a thumbnail cell; the shadow frame around it is the cell's full size */
  public int thumbCoverWidth = 0;
  public int thumbCoverHeight = 0;
  public int thumbShadowWidth = 0;
  public int thumbShadowHeight = 0;
  public int thumbBottomSpace = 0;

  /** Thumbnail cells per row, the gap between them, and the outer gaps left and right */
  public int columnCount = 0;
  public int gap = 0;
  public int leftGap = 0;
  public int rightGap = 0;

  /** Rows that fill the screen, a partly visible row counted */
  public int listRowCount = 0;
  public int thumbRowCount = 0;
}
