/*
 * Declares operations on a fixed-layout page for an implementer to carry out, most keyed by a page
 * index. FixedWebView has methods with several of these names (openLink, clearSelection,
 * setPageNumber, showCustomView, hideCustomView), and its clients and handler call them.
 * getScriptValue is the only method that returns a value.
 */
package com.calrovio.epub.reader.epub;

import android.widget.FrameLayout;

public interface FixedWebViewCallback
{
    void openLink(final String url);
    
    void clearSelection();
    
    void setPageNumber(final int pageIndex);
    
    void setMediaSource(final int pageIndex, final String src);
    
    void showCustomView(final FrameLayout videoView);
    
    void hideCustomView();
    
    /**
     * setHighlight, setBookmark and setSelection share the same pageIndex, gravity, total
     * parameter shape.
     */
    void setHighlight(final int pageIndex, final int gravity, final int total);
    
    void setBookmark(final int pageIndex, final int gravity, final int total);
    
    void setMediaPlayback(final int pageIndex, final String state, final float duration, final int count, final boolean mediaPlaying);
    
    void removeMedia(final int pageIndex, final String imgId);
    
    void replaceText(final String parentId, final String imgTag);
    
    void setMediaAttribute(final int pageIndex, final String nodeId, final String eventElement);
    
    void removeElement(final int pageIndex, final String currentNodeId);
    
    void updateAttribute(final int pageIndex, final String nodeId, final String toVal);
    
    void scrollToPosition(final int pageIndex, final int scrollX, final int scrollY);
    
    void setTitle2(final int pageIndex, final String src);
    
    String getScriptValue(final String attributeType);
    
    void setSelection(final int pageIndex, final int gravity, final int total);
    
    /**
     * Receives the tap position as float coordinates rather than a MotionEvent.
     */
    void onClick(final float x, final float y);
}
