/*
 * One enabled flag, false at start, and a final DisplaySettings owner.
 */
package com.calrovio.epub.lib.settings;

public class ZoomToggle {

    final DisplaySettings owner;

    public boolean enabled;

    /**
     constructor
     */
    public ZoomToggle(DisplaySettings owner) {

        this.owner = owner;

        enabled = false;
    }
}
