/*
 * Page modes, where BookInfo defaults to DUAL and PageStyle to SINGLE.
 */
package com.calrovio.epub.lib.types;

public enum PageMode {

    IGNORE,
    SINGLE,
    DUAL,
    SCROLL
}
