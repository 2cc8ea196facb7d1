/*
 * Pre-draw listener that, just before the settings layout draws, selects the saved line height,
 * paragraph alignment, page view mode and background theme in Settings.
 */
package com.calrovio.epub.reader.epub;

import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.database.PreferenceStore;

/**
 * Pre-draw listener for the settings view.
 * <p>
 * settings view 용 프리 드로우 리스너.
 * 
 * 
 */
class SettingsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	final Settings settings;

	SettingsPreDrawListener(Settings settings) {
		this.settings = settings;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPreDraw() {

		int lineSpacing = PreferenceStore.getUserDefaultLineHeight(settings.context);
		settings.selectLineHeight(lineSpacing);

		int textAlign = PreferenceStore.getUserDefaultTextAlign(settings.context);
		settings.selectParagraphAlign(textAlign);

		int pageConfig = PreferenceStore.getPageConfig(settings.context);
		settings.selectPageViewMode(pageConfig);

		int bookBackground = PreferenceStore.getBookBackground(settings.context);
		settings.selectBackgroundTheme(bookBackground);

		// Removing itself here makes the selection run once; returning true lets the frame draw.
		settings.settingsLayout.getViewTreeObserver().removeOnPreDrawListener(this);

		return true;
	}
}
