/*
 * Plain holder for one annotation the page script reports, sent as one message object. Strings
 * start empty and numbers start at zero until they are filled.
 */
package com.calrovio.epub.reader.model;

/**
 * One annotation as the page script reports it, carried to the page handler in a single message.
 */
public class AnnotationMessage {
  public int pk = 0;
  public String text = "";
  public String type = "";
  public String memo = "";
  public int color = 0;
  public String startPath = "";
  public String endPath = "";
  public String created = "";
  public int flag = 0;
  public String penId = "";
  public String attributes = "";
  /** Reader side: the style index a pending memo keeps (set from the view's saved memo index) */
  public int styleIndex = 0;
}
