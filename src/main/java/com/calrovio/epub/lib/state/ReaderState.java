/*
 * Keeps four process-wide flags as plain static fields, all false when the class loads; any class
 * may read or write them directly, and nothing here guards them against concurrent use.
 */
package com.calrovio.epub.lib.state;

/**
 * Whether an embedding host has replaced the reader screens: ReaderApi.applyThemeSettings sets
 * isNightMode when the host's reflow view classes differ from the stored ones and isBookmarkMode
 * when its fixed-layout view classes do; a null argument resets both to false. The library's
 * callbacks fire only while the flag of the open book's layout is set.
 */
public class ReaderState {

    public static boolean isNightMode = false;

    public static boolean isBookmarkMode = false;
    /** Host options: the selection menu without dictionary, share and copy; the reader without its brightness control */
    public static boolean isTextSelected = false;
    public static boolean hideBrightness = false;
}
