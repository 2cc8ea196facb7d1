/*
 * One callback that delivers a loaded book's spine, toc and thumbnail lists and a cover string.
 */
package com.calrovio.epub.lib.listeners;

import java.util.ArrayList;

public interface BookLoadListener {

    void onBookLoaded(ArrayList spine, ArrayList toc, ArrayList thumbnails, String cover);
}
