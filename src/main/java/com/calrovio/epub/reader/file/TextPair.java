/*
 * A mutable pair of public string fields, both starting empty.
 */
package com.calrovio.epub.reader.file;

public class TextPair
{
	public String first = "";
	public String second = "";

	public TextPair()
	{
	}
}
