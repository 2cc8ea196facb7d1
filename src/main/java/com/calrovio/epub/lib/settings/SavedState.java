/*
 * Saved reader position, page count, last href and a parent Parcelable state. The constructor
 * calls reset, so a new object and a reset one both hold zero counts and null references.
 */
package com.calrovio.epub.lib.settings;

import android.os.Parcelable;

public class SavedState {

    public int position;
    public int pageCount;
    public String lastHref;

    public Parcelable superState;

    /**
     constructor
     */
    public SavedState() {

        this.reset();
    }

    /**
     reset

     Resets all fields to their defaults.
     */
    public void reset() {

        position = 0;
        pageCount = 0;
        lastHref = null;

        superState = null;
    }
}
