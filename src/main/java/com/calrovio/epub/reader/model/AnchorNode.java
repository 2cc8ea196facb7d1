/*
 * Plain holder for one anchor the page script reports. Every field starts as an empty string, so a
 * field the script did not report reads as "" and never as null.
 */
package com.calrovio.epub.reader.model;

/**
 * A link or footnote anchor reported by the page script. href is the link target as written in
 * the page (a CFI url, a file, a store or web link); title and position describe a footnote.
 */
public class AnchorNode {
  public String href = "";
  /** The link's text, the footnote popup's title */
  public String title = "";
  /** The link's rectangle on the page ("{{left,right,top,bottom}};"), parsed with RecordList */
  public String position = "";
  /** Range of a tapped link: its begin and end anchors ("path;offset;" each) */
  public String beginAnchor = "";
  public String endAnchor = "";
  /** The epub:type of the element ("noteref" opens the footnote popup) */
  public String epubType = "";
}
