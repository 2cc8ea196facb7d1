/*
 * Plain holder of what the page script reports; all texts start empty and the type starts at 0,
 * the drag-mode value.
 */
package com.calrovio.epub.reader.model;

/**
 * Page box event from the page script: eventType 0 starts drag mode, any other type restyles the
 * box from styleData and paddingData and keeps recordId and additionalInfo as the last record's id
 * and label.
 */
public class PageEvent {
  public int eventType = 0;
  public String recordId = "";
  public String styleData = "";
  public String paddingData = "";
  public String additionalInfo = "";
}
