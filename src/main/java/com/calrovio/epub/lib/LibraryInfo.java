package com.calrovio.epub.lib;

import com.calrovio.epub.lib.state.ReaderState;

public class LibraryInfo {

    /**
     * Returns whatever ReaderState.getLastResult reports; nothing is computed here.
     */
    public static int getVersion() {
        return ReaderState.getLastResult();
    }
}
