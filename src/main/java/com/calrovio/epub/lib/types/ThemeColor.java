/*
 * Reader themes, where PageStyle defaults to SEPIA.
 */
package com.calrovio.epub.lib.types;

public enum ThemeColor {

    WHITE,
    SEPIA,
    BLACK
}
