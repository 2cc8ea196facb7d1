/*
 * Static fields shared across the reader, set by ReaderSession and ReaderApi.
 */
package com.calrovio.epub.lib.state;

import com.calrovio.epub.reader.model.ResetState;

public class ReaderGlobals {

    public static int mIndex = -1;

    public static ResetState sharedReaderData = new ResetState();
}
