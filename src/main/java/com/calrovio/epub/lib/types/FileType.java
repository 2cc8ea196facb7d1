/*
 * File kinds, where GeneralSettings and ImageSettings both default to EXTENSION.
 */
package com.calrovio.epub.lib.types;

public enum FileType {

    HTML,
    XHTML,
    EXTENSION
}
