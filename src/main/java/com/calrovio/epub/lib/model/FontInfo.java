/*
 * Carries one host font as five public strings that the reader takes in field order.
 */
package com.calrovio.epub.lib.model;

/**
 * One custom font the host offers, an element of ReaderConfig.fonts.pageList. Selecting entry i
 * (ReaderSettingsAccess.setFontIndex) stores font id 900001 + i in the book settings and hands the
 * five strings, in field order, to the reader's custom-font setting.
 */
public class FontInfo {

    public String name;
    public String file;
    public String path;
    public String format;
    public String language;

    /**
     * All five strings start empty; a host usually sets only name and path (a file: URL).
     */
    public FontInfo() {

        // Empty rather than null, so a freshly built entry has no null field.
        name = "";
        file = "";
        path = "";
        format = "";
        language = "";
    }
}
