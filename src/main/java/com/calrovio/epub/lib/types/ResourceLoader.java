/*
 * Resource loading modes: DEFAULT or one of two callback kinds.
 */
package com.calrovio.epub.lib.types;

public enum ResourceLoader {

    DEFAULT,
    EPUB_CALLBACK,
    FILE_CALLBACK
}
