/*
 * Only holds a final back-reference to its owning ReaderConfig, set once in the constructor.
 */
package com.calrovio.epub.lib.settings;

public class ConfigLink {

    final ReaderConfig owner;

    /**
     constructor
     */
    public ConfigLink(ReaderConfig owner) {

        this.owner = owner;
    }
}
