/*
 * View contract for a reader, where setupViews receives the render, config, display and theme
 * settings, a note callback and the PageViewClasses to build pages from. The view then exposes its
 * root FrameLayout and its SavedState, and it can be refreshed.
 */
package com.calrovio.epub.lib.listeners;

import android.widget.FrameLayout;

import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.ReaderConfig;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.callbacks.FileSource;
import com.calrovio.epub.lib.callbacks.NoteCallback;
import com.calrovio.epub.lib.callbacks.ReaderTheme;
import com.calrovio.epub.lib.callbacks.ResourceProvider;
import com.calrovio.epub.lib.callbacks.ResourceWriter;

/**
 Interface for the reader's view.
 */
public interface ReaderView {

    void setupViews(RenderSettings render, ReaderConfig fontDialog, DisplaySettings manga, ReaderTheme callback,
                    NoteCallback noteHandler, PageViewClasses pageClasses);

    /**
     * Takes the file source and the resource read and write callbacks, and reports a boolean
     * result.
     */
    boolean handleTouch(FileSource fileSource, ResourceProvider resourceProvider, ResourceWriter resourceWriter);

    FrameLayout getRootLayout();


    SavedState getOptions();

    void refresh();
}
