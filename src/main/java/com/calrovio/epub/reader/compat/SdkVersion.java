/*
 * Compare apiLevel with Build.VERSION.SDK_INT: SDK_INT >= LOLLIPOP.apiLevel means API 21 or later.
 */
package com.calrovio.epub.reader.compat;

/**
 * Android releases the reader checks against, each with its API level (Build.VERSION.SDK_INT).
 */
public enum SdkVersion {
	JELLY_BEAN_MR1(17), KITKAT(19), LOLLIPOP(21);

	public final int apiLevel;

	SdkVersion(int apiLevel) {
		this.apiLevel = apiLevel;
	}
}
