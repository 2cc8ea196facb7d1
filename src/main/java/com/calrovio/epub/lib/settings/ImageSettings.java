/*
 * Image options tied to a RenderSettings owner.
 */
package com.calrovio.epub.lib.settings;

import com.calrovio.epub.lib.types.FileType;

public class ImageSettings {

    final RenderSettings owner;

    public boolean enabled;
    public int quality;
    public int maxPercent;
    public FileType fileType;
    public boolean highQuality;
    // Page thumbnails an embedding app asks for, and their size in pixels.
    public boolean thumbnailEnabled;
    /**
     * The constructor does not set these, so the thumbnail flag starts false and both sizes start
     * at 0 until an app assigns them.
     */
    public int thumbnailWidth;
    public int thumbnailHeight;

    /**
     constructor
     */
    public ImageSettings(RenderSettings owner) {

        this.owner = owner;

        enabled = true;
        // 00 is an octal literal equal to 0.
        quality = 00;
        maxPercent = 100;
        fileType = FileType.EXTENSION;
        highQuality = false;
    }
}
