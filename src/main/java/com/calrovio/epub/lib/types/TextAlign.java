/*
 * Text alignments, where PageStyle defaults to ORIGINAL.
 */
package com.calrovio.epub.lib.types;

public enum TextAlign {

    ORIGINAL,
    LEFT,
    JUSTIFY
}
