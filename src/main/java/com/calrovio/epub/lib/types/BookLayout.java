/*
 * Two book layouts, where BookInfo.reset starts every book as REFLOW.
 */
package com.calrovio.epub.lib.types;

public enum BookLayout {

    REFLOW,
    FIXEDLAYOUT
}
