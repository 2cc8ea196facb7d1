/*
 * A display style entry: an id of -1 until set, a name, a color resource defaulting to white, and
 * two spinner drawable resources.
 */
package com.calrovio.epub.reader.model;

import com.calrovio.epub.reader.app.R;

public class ColorStyle {
  public int id = -1;

  public String name = "";

  public int colorRes = R.color.white;
  
  public int backgroundRes = R.drawable.app_settings_spinner_bg_normal;
  
  public int dropdownBackgroundRes = R.drawable.app_settings_spinner_dropdown_bg_9_normal;
}
