/*
 * Builds a FontSettings and a ConfigLink, and hands each one this object as its owner.
 */
package com.calrovio.epub.lib.settings;

public class ReaderConfig {

    public FontSettings fonts;
    public ConfigLink link;

    /**
     constructor
     */
    public ReaderConfig() {

        fonts = new FontSettings(this);
        link = new ConfigLink(this);
    }
}
