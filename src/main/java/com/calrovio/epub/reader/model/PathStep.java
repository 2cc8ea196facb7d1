/*
 * Plain holder: for a step such as "/6[intro]:12", index is 6, assertion is "intro" and offset is
 * 12, while the other fields keep 0, empty or false.
 */
package com.calrovio.epub.reader.model;

/**
 * One step of an EPUB CFI path: the child index, the id assertion in brackets (split at its comma
 * into head and tail), the character, temporal and spatial offsets, the side bias, and whether it
 * is the last step.
 */
public class PathStep {
  public int index;
  public String assertion = "";
  public String assertionHead = "";
  public String assertionTail = "";
  public int offset;
  public int temporalOffset;
  public int spatialX;
  public int spatialY;
  public String sideBias = "";
  public boolean terminal;
}
