/*
 * One enabled flag, false at start, and a final DisplaySettings owner.
 */
package com.calrovio.epub.lib.settings;

public class PageToggle {

    final DisplaySettings owner;

    public boolean enabled;

    /**
     constructor
     */
    public PageToggle(DisplaySettings owner) {

        this.owner = owner;

        enabled = false;
    }
}
