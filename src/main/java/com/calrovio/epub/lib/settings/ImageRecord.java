/*
 * Image entry with an index, a path, a size and a cropped flag; the index and both sizes start at
 * -1.
 */
package com.calrovio.epub.lib.settings;

public class ImageRecord {

    public int index;

    public String path;
    public int width;
    public int height;
    public boolean cropped;

    public ImageRecord() {

        index = -1;

        path = "";
        width = -1;
        height = -1;
        cropped = false;
    }
}
