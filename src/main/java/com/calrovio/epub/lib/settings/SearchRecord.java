/*
 * Search match range with its text, plus a query, a replacement and a match count; the offsets
 * start at -1 and the count at 0.
 */
package com.calrovio.epub.lib.settings;

public class SearchRecord {

    public int start;
    public String startText;
    public int end;
    public String endText;

    public String query;
    public String replacement;
    public int matchCount;

    public SearchRecord() {

        start = -1;
        startText = "";
        end = -1;
        endText = "";

        query = "";
        replacement = "";
        matchCount = 0;
    }
}
