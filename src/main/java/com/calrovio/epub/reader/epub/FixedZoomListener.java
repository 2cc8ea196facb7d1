/*
 * Zoom start and end callbacks, each receiving dx, dy offsets and a scale.
 */
package com.calrovio.epub.reader.epub;

/**
 * The listener for zoom.
 */
public interface FixedZoomListener
{
    void onZoomStart(float dx, float dy, float scale);
    
    void onZoomEnd(float dx, float dy, float scale);
}
