/*
 * Holds one note read from the database and renders it as export text. NoteStore.loadNotes fills
 * it through setKind, decode and the two text fields. Until those run, an instance is a yellow
 * filled highlight.
 */
package com.calrovio.epub.reader.notes;

import com.calrovio.epub.reader.highlight.HighlightColor;
import com.calrovio.epub.reader.highlight.MarkStyle;
import com.calrovio.epub.reader.highlight.MarkType;

public class Annotation {

	public MarkType kind = MarkType.HIGHLIGHT;
	public MarkStyle style = MarkStyle.FILL;
	public HighlightColor color = HighlightColor.YELLOW;
	public String selectedText = "";
	public String memo = "";

	public Annotation() {

	}

	public void setKind(int kind) {
		this.kind = MarkType.values()[kind];
	}

	/**
	 * Only the text before the first ';' is used, unless the ';' is at index 0; for example "3;x"
	 * gives 3. The number is tested against the strikethrough code first, then the underline code,
	 * and any lower value is taken as a colour ordinal. Text that is not a number throws
	 * NumberFormatException. Underline and strikethrough keep the existing colour.
	 */
	public void decode(String col2) {
		int ikind = -1;
		if ((ikind = col2.indexOf(';')) > 0) {
			col2 = col2.substring(0, ikind);
		}
		int color = Integer.parseInt(col2);
		if (color >= MarkStyle.STRIKETHROUGH.styleCode) {
			this.style = MarkStyle.STRIKETHROUGH;
		} else if (color >= MarkStyle.UNDERLINE.styleCode) {
			this.style = MarkStyle.UNDERLINE;
		} else {
			this.style = MarkStyle.FILL;
			this.color = HighlightColor.values()[color];
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String headword = "";

		if (style == MarkStyle.STRIKETHROUGH) {
			sb.append("Strikethrough: ");
		} else if (style == MarkStyle.UNDERLINE) {
			sb.append("Underline: ");
		} else {
			if (kind == MarkType.HIGHLIGHT) {
				sb.append("Highlight:");
			} else {
				sb.append("Memo:");
			}

			headword = "";
			switch (color) {
			case YELLOW:
				headword = "yellow ";
				break;
			case GREEN:
				headword = "green ";
				break;
			case BLUE:
				headword = "blue ";
				break;
			case PINK:
				headword = "pink ";
				break;
			case ORANGE:
				headword = "orange ";
				break;
			case VIOLET:
				headword = "violet ";
				break;
			default:
				break;
			}
			sb.append(headword);
		}
		sb.append("{{" + selectedText + "}}");
		if (kind == MarkType.MEMO) {
			sb.append(" {{" + memo + "}}");
		}
		sb.append("\n\n");
		return sb.toString();
	}
}
