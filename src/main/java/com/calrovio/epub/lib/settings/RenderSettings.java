/*
 * Builds a GeneralSettings and an ImageSettings, each holding this RenderSettings as its owner.
 */
package com.calrovio.epub.lib.settings;

public class RenderSettings {

    public GeneralSettings general;
    public ImageSettings image;

    /**
     constructor
     */
    public RenderSettings() {

        general = new GeneralSettings(this);
        image = new ImageSettings(this);
    }
}
