/*
 * Describes a resource by id, name and path, with an order of -1 until set, a type and an enabled
 * flag.
 */
package com.calrovio.epub.reader.model;

public class ResourceInfo {
  public String id = "";
  public String name = "";
  public String path = "";
  public int order = -1;
  public int type = 0;
  public boolean enabled = false;
}
