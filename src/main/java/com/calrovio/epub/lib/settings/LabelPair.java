/*
 * Two pairs of an index and a label, where each index starts at -1 and each label empty.
 */
package com.calrovio.epub.lib.settings;

public class LabelPair {

    public int firstIndex;
    public String firstLabel;
    public int secondIndex;
    public String secondLabel;

    /**
     constructor
     */
    public LabelPair() {

        firstIndex = -1;
        firstLabel = "";
        secondIndex = -1;
        secondLabel = "";
    }
}
