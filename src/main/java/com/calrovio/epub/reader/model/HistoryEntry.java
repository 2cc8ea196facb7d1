/*
 * The defaults describe a position that is not recorded: history off, position invalid, spine page
 * 0, page within the spine unknown, and no jump.
 */
package com.calrovio.epub.reader.model;

/**
 * A reading position as kept in the back history. It is recorded only while useHistory and
 * isPositionValid are "Y"; jumpFlag 1 marks a position reached by a jump.
 */
public class HistoryEntry {
  public String useHistory = "N";
  public String isPositionValid = "N";
  public int spinePage = 0;
  /** -1 while the page within the spine is not known */
  public int spineDistancePage = -1;
  public int jumpFlag = 0;
}
