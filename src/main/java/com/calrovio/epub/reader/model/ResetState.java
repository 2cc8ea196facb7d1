package com.calrovio.epub.reader.model;

/**
 * The constructor runs reset(), so indices start at -1 and texts empty.
 */
public class ResetState {
  public int startIndex;
  public String startText;
  public int endIndex;
  public String endText;
  public int anchorIndex;
  public String anchorText;

  public ResetState() {
    reset();
  }

  public void reset() {
    startIndex = -1;
    startText = "";
    endIndex = -1;
    endText = "";
    anchorIndex = -1;
    anchorText = "";
  }
}
