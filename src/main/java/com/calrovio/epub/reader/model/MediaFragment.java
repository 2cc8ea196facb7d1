/*
 * Plain holder: the parsers fill the SMIL fields and they are stored as they are, while path,
 * spineListIndex and the page range are added later on the reader side. Until then ints are 0 and
 * texts empty.
 */
package com.calrovio.epub.reader.model;

/**
 * One media-overlay fragment: a SMIL seq or par (tagName) with its text fragment, audio source
 * and clip times, as parsed by SmilParser/SmilTimingParser and stored in SMIL_LIST.
 */
public class MediaFragment {
  public int smilIndex;
  public int spineIndex;
  public String fragmentId = "";
  public String mediaSrc = "";
  public long clipBegin;
  public long clipEnd;
  public String epubType = "";
  public String tagName = "";
  public int depth;

  /** Spine file of the fragment and its position in the spine list, set while loading */
  public String path = "";
  public int spineListIndex;
  /** Page range of the fragment's element in the spine, from the page natives */
  public int startPosition;
  public int endPosition;
}
