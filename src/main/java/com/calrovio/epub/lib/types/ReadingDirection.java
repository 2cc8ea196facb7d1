/*
 * Reading directions, where BookInfo.reset starts with LTR.
 */
package com.calrovio.epub.lib.types;

public enum ReadingDirection {

    LTR,
    RTL,
    VERTICAL_RTL
}
