/*
 * Mutable pair of public ints, both starting at zero.
 */
package com.calrovio.epub.reader.file;

public class IntPair
{
	public int first = 0;
	public int second = 0;
}
