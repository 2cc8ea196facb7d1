/*
 * Plain holder for one marked rectangle. The edges are set by the caller, and the derived sizes
 * stay stale until normalize runs.
 */
package com.calrovio.epub.reader.model;

import android.graphics.Bitmap;

/**
 * One rectangle of a highlight or pen mark, in view pixels, with the id of its annotation.
 * Callers set the edges and call normalize(), which orders them and derives width, height and
 * the vertical center.
 */
public class AnnotationSegment {
  public String id = "";
  public int left = 0;
  public int top = 0;
  public int right = 0;
  public int bottom = 0;
  public int width = 0;
  public int height = 0;
  public float center = 0;
  /** Set when the rectangle was merged into a neighbour on the same line */
  public boolean merged = false;

  /**
   * Swaps edges given the wrong way round, then sets width and height and center, the middle
   * between top and bottom. Call it again after changing an edge.
   */
  public void normalize() {
    // For example, left 50, right 10, top 30, bottom 10 become left 10, right 50, top 10, bottom
    // 30, with width 40, height 20 and center 20.0.
    if (left > right) {
      int t = left;
      left = right;
      right = t;
    }
    if (top > bottom) {
      int t = top;
      top = bottom;
      bottom = t;
    }
    width = right - left;
    height = bottom - top;
    // Dividing by 2.0f keeps the half pixel: top 10 and bottom 15 give 12.5, where integer
    // division would give 12.
    center = (top + bottom) / 2.0f;
  }

  /** The segment's drawn pen, kept until the layer changes */
  public Bitmap cachedBitmap = null;
}
