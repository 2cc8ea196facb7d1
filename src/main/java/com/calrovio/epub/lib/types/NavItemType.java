/*
 * Navigation list kinds that BookHost uses to get or set items.
 */
package com.calrovio.epub.lib.types;

public enum NavItemType {

    TOC,
    LANDMARK,
    PAGELIST,
    LOI,
    THUMBNAIL,
    BOOKMARK,
    HIGHLIGHT,
    MEMO,
    IMAGE,
    TABLE
}
