/*
 * Holds one process-wide ReaderTheme in a static field; getConfig returns null until setConfig
 * runs, and each call replaces the previous one.
 */
package com.calrovio.epub.reader.bridge;

import com.calrovio.epub.lib.callbacks.ReaderTheme;

public class ConfigHolder {
  private static ReaderTheme config = null;

  public static ReaderTheme getConfig() {
    return config;
  }

  public static void setConfig(ReaderTheme config) {
    ConfigHolder.config = config;
  }
}
