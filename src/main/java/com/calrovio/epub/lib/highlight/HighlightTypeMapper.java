/*
 * Maps an integer highlight type to an annotation style: 0 to 99 give HIGHLIGHT, 100 and above
 * give UNDERLINE, and any negative value gives null.
 */
package com.calrovio.epub.lib.highlight;

import com.calrovio.epub.lib.types.AnnotationStyle;

public class HighlightTypeMapper {
	public static AnnotationStyle typeFor(int highlightType) {
		if (highlightType > -1 && highlightType < 100) {
			return AnnotationStyle.HIGHLIGHT;
		} else if (highlightType > 99) {
			return AnnotationStyle.UNDERLINE;
		}
		return null;
	}
}
