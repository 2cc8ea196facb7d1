/*
 * Three page sides: a single page, or a left or right one.
 */
package com.calrovio.epub.lib.types;

public enum PageSide {

    SINGLE,
    LEFT,
    RIGHT
}
