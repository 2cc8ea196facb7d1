/*
 * Names each reader setting a change can refer to, and NONE for no setting.
 */
package com.calrovio.epub.reader.epub.setting;

public enum SettingKey {
  NONE,
  FONT_FAMILY,
  FONT_SIZE,
  LINE_HEIGHT,
  PARAGRAPH_ALIGN,
  PAGE_VIEW_MODE,
  THEME
}
