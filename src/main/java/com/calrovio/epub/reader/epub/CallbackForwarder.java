/*
 * Passes each footnote dismissal straight on to the reader activity's onSettingChangedAt;
 * setListener must run first, since the listener starts out null.
 */
package com.calrovio.epub.reader.epub;

class CallbackForwarder implements FootnoteDismissListener {
	private BaseReaderActivity listener = null;

	public void setListener(BaseReaderActivity listener) {
		this.listener = listener;
	}

	@Override
	public void onDismissed(boolean hasFootnote, int type, String href) {
		listener.onSettingChangedAt(hasFootnote, type, href);
	}
}
