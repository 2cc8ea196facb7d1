package com.calrovio.epub.reader.model;

/**
 * A link or footnote anchor reported by the page script. href is the link target as written in
 * the page (a CFI url, a file, a store or web link); title and position describe a footnote.
 */
public class AnchorNode {
  public String href = "";
  public String title = "";
  /** Footnote position record, parsed with RecordList */
  public String position = "";
  /** Range of a tapped link: begin and end anchors, its text and note, and the epub:type of the element */
  public String beginAnchor = "";
  public String endAnchor = "";
  public String text = "";
  public String note = "";
  public String epubType = "";
}
