/*
 * Splits text on '=' into fields and hands each field out as a SplitRow, which splits it again on
 * the row separator.
 */
package com.calrovio.epub.reader.opf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PairSplitter
{
	private int fieldCount = 0;
	private String[] rows;
	private String separator = "=";
	private SplitRow currentRow;
	private int currentIndex = 0;
	String rowSeparator = ";";

	public PairSplitter()
	{

	}

	/**
	 * The match count sets the split limit, so trailing empty fields are kept: "k=1;2=" gives
	 * count 2, fieldCount 3, and the fields "k", "1;2", "". With no '=' the fields stay unset.
	 */
	public PairSplitter(String text)
	{
		int count = 0;
		int pos = 0;
		Pattern word = Pattern.compile(separator);
		Matcher match = word.matcher(text);
		while (match.find(pos))
		{
			count++;
			pos = match.end();
		}
		match.reset();
		if (count == 0)
			return;

		fieldCount = count + 1;
		rows = text.split(separator, fieldCount);
	}

	public int getLastIndex()
	{
		return fieldCount == 0 ? 0 : fieldCount - 1;
	}

	/**
	 * Only the last requested row is kept; asking again for the same index returns the same
	 * SplitRow object.
	 */
	public SplitRow getRow(int index)
	{
		if (currentRow == null)
		{
			currentIndex = index;
			currentRow = new SplitRow(this, rows[index]);
		}
		else if (currentIndex != index)
		{
			currentIndex = index;
			currentRow = new SplitRow(this, rows[index]);
		}
		return currentRow;
	}
}
