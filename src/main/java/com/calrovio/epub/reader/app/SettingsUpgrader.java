package com.calrovio.epub.reader.app;

import android.content.Context;

/**
 * Class for upgrading settings between releases
 */
public abstract class SettingsUpgrader {
    /**
     * Called only when the stored version code differs from the installed one. oldVersionCode is
     * the stored value.
     */
    public abstract void upgrade(Context context, int oldVersionCode);
}
