/*
 * Holds one ZoomToggle and one PageToggle, and builds each with this as its owner.
 */
package com.calrovio.epub.lib.settings;

public class DisplaySettings {

    public ZoomToggle scroll;
    public PageToggle zoom;

    public DisplaySettings() {

        scroll = new ZoomToggle(this);
        zoom = new PageToggle(this);
    }
}
