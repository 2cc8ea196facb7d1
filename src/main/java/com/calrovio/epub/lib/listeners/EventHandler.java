/*
 * Takes every listener type from the callbacks package through one overloaded handle method,
 * fifteen overloads in all, so one implementer receives each kind of listener under a single name.
 */
package com.calrovio.epub.lib.listeners;

import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.HighlightListener;
import com.calrovio.epub.lib.callbacks.ImageWriter;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.ObserverRegistry;
import com.calrovio.epub.lib.callbacks.PageChangeListener;
import com.calrovio.epub.lib.callbacks.PageFilter;
import com.calrovio.epub.lib.callbacks.ReaderController;
import com.calrovio.epub.lib.callbacks.SeekBarListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.callbacks.ZoomListener;

public interface EventHandler {

    /**
     * Java picks the overload at compile time from the argument's static type, so an argument
     * whose static type is a subtype of two of these parameter types makes the call ambiguous and
     * it fails to compile; cast it to the one wanted. An implementing class must supply all
     * fifteen bodies.
     */
    void handle(ItemSelectListener listener);
    void handle(HighlightListener listener);
    void handle(PageChangeListener listener);
    void handle(TouchListener listener);
    void handle(SettingsListener listener);
    void handle(SelectionListener listener);
    void handle(VisibilityListener listener);
    void handle(PageFilter listener);
    void handle(ZoomListener listener);
    void handle(ImageWriter listener);
    void handle(SeekBarListener listener);
    void handle(ReaderController listener);
    void handle(DrawListener listener);
    void handle(ObserverRegistry listener);
    void handle(LayoutListener listener);
}
