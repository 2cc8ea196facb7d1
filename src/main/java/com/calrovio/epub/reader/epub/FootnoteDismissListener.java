package com.calrovio.epub.reader.epub;

/**
 * Listen for a footnote popup being dismissed, and process the appropriate updates. 
 */
public interface FootnoteDismissListener {

	/**
	 * Callback when Footnote is dismissed
	 * @param byUserAction  Dismissed by user?
	 * @param footnoteIndex  Index of the footnote referent link in the originating parent view that should be marked as read 
	 * @param footnoteText  Text of the footnote
	 */
	public void onDismissed(boolean byUserAction, int footnoteIndex, String footnoteText);
}
