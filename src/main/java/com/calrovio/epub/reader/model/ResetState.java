/*
 * A reading position range: spine index, start and end paths with offsets, and an anchor. reset
 * marks it empty with -1 indexes and empty strings, and the constructor calls it.
 */
package com.calrovio.epub.reader.model;

public class ResetState {
  public int spineIndex;
  public String startPath;
  public int startOffset;
  public String endPath;
  public int endOffset;
  public String anchor;

  public ResetState() {
    reset();
  }

  public void reset() {
    spineIndex = -1;
    startPath = "";
    startOffset = -1;
    endPath = "";
    endOffset = -1;
    anchor = "";
  }
}
