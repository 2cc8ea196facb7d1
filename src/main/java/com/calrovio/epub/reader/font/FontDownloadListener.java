/*
 * Callbacks for a font family's download being started, finished, failed or canceled.
 */
package com.calrovio.epub.reader.font;

public interface FontDownloadListener
{
	void onStarted (final FontFamily f);
	void onFinished (final FontFamily f);
	void onError (final FontFamily f);
	void onCanceled (final FontFamily f);
}
