/*
 * Two image load modes, DEFAULT and BITMAP.
 */
package com.calrovio.epub.lib.types;

public enum ImageLoadMode {

    DEFAULT,
    BITMAP
}
