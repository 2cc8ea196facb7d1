/*
 * Two render modes, BITMAP and COLOR.
 */
package com.calrovio.epub.lib.types;

public enum RenderMode {

    BITMAP,
    COLOR
}
