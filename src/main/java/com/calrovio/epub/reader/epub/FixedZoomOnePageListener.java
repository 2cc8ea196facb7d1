/*
 * Scale start and end callbacks, each receiving dx, dy offsets and a scale.
 */
package com.calrovio.epub.reader.epub;

/**
 * The listener for zoom.
 */
public interface FixedZoomOnePageListener
{
    void onScaleStart(float dx, float dy, float scale);
    
    void onScaleEnd(float dx, float dy, float scale);
}
