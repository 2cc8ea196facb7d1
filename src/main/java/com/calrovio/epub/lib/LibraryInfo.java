package com.calrovio.epub.lib;

import com.calrovio.epub.lib.state.ReaderApi;

public class LibraryInfo {

    /**
     * Returns whatever ReaderApi.getLastResult reports; nothing is computed here.
     */
    public static int getVersion() {
        return ReaderApi.getLastResult();
    }
}
