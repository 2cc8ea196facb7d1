/*
 * Holds static references that are shared across the reader, each null until other code assigns
 * it. ReaderBridge reads only syncTarget: it forwards saved and deleted records there, and skips
 * the remote step while the field is null.
 */
package com.calrovio.epub.lib.state;

import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.HighlightListener;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.ObserverRegistry;
import com.calrovio.epub.lib.callbacks.PageChangeListener;
import com.calrovio.epub.lib.callbacks.ReaderController;
import com.calrovio.epub.lib.callbacks.ResourceProvider;
import com.calrovio.epub.lib.callbacks.ResourceWriter;
import com.calrovio.epub.lib.callbacks.SeekBarListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.callbacks.ZoomListener;
import com.calrovio.epub.lib.callbacks.ImageWriter;

/**
 * Shared listener and sync references used across the reader.
 */
public class SyncRegistry {

    /**
     * One shared reference, so the last assignment wins. ReaderBridge checks it for null before
     * each remote call.
     */
    public static ObserverRegistry syncTarget = null;

    /**
     * Each listener field starts as null, so code that reads one must check it before calling it.
     */
    public static HighlightListener highlightSyncer = null;
    public static SelectionListener tocSyncerAlt = null;
    public static ItemSelectListener accountSyncer = null;
    public static SettingsListener documentSyncer = null;
    public static VisibilityListener noteSyncer = null;
    public static ZoomListener connectionSyncer = null;
    public static DrawListener tocSyncer = null;
    public static TouchListener highlightSyncerAlt = null;

    public static ReaderController statusSyncer = null;
    public static LayoutListener settingSyncer = null;
    public static ImageWriter readingSyncer = null;
    public static PageChangeListener spineSyncer = null;
    public static SeekBarListener chapterSyncer = null;
    public static ResourceWriter progressSyncer = null;
    public static ResourceProvider bookSyncer = null;
}
