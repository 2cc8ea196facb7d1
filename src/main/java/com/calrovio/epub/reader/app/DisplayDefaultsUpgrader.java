/*
 * Applies upgrade steps chosen by the previously stored version code, testing each threshold on
 * its own so that older installs get every later step. A code of 18 or lower resets saved view
 * state through the application's data store. A code of 67 or lower recomputes the e-ink flag and
 * reading defaults with the same rules as AppMainLauncher.initDefaults, overwriting stored values.
 * Upgrading from 10 runs both steps, from 40 only the second, and from 68 neither.
 */
package com.calrovio.epub.reader.app;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * Upgrades view state and display defaults from older version codes
 */
public final class DisplayDefaultsUpgrader extends SettingsUpgrader {

    @Override
    public void upgrade(Context context, int oldVersionCode) {
        if (oldVersionCode <= 18) {
            // Needs CalrovioReaderApplication.onCreate to have run, or getInstance returns null.
            CalrovioReaderApplication.getInstance().getDataStore().resetViewState(context);
        }

        if (oldVersionCode <= 67) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            boolean einkMode = display.getRefreshRate() < 5.0f;
            PreferenceStore.setEinkMode(context, einkMode);
            PreferenceStore.setUserInitialFontSizeIndex(context, einkMode ? AppConfig2.EINK_FONT_SIZE_INDEX : AppConfig2.DEFAULT_FONT_SIZE_INDEX);
            PreferenceStore.setUserInitialLineHeight(context, einkMode ? 3 : 1);
            PreferenceStore.setInitialUsingPageTurnEffect(context, einkMode ? false : true);
            double d = DeviceUtils.getScreenDiagonalInches(context);
            if (einkMode || d < 7) {
                PreferenceStore.setInitialPageConfig(context, 2);
            } else {
                PreferenceStore.setInitialPageConfig(context, 3);
            }
            PreferenceStore.setInitialBookBackground(context, einkMode ? 1 : 3);
        }
    }
}
