/*
 * Groups five package-visible string fields, each starting as an empty string.
 */
package com.calrovio.epub.reader.opf;

final class StringHolder {
	String primary = "";
	String secondary = "";
	String tertiary = "";
	String quaternary = "";
	String quinary = "";
}
