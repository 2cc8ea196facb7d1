/*
 * Holds one PairSplitter field split into parts on the parent's row separator, read back by
 * position as text or numbers.
 */
package com.calrovio.epub.reader.opf;

import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplitRow
{
	final PairSplitter parent;

	private int splitLimit = 0;
	private String[] parts;

	/**
	 * Counting matches sets the split limit so trailing empty parts survive: "1;2;" gives "1",
	 * "2", "". Without a separator the whole payload is the only part.
	 */
	public SplitRow(PairSplitter parent, String payload)
	{
		this.parent = parent;

		int count = 0;
		int pos = 0;
		Pattern word = Pattern.compile(parent.rowSeparator);
		Matcher match = word.matcher(payload);
		while (match.find(pos))
		{
			count++;
			pos = match.end();
		}
		match.reset();
		if (count == 0)
		{
			parts = new String[1];
			parts[0] = payload;
		}
		else
		{
			splitLimit = count + 1;
			parts = payload.split(parent.rowSeparator, splitLimit);
		}
	}

	public String getString(int part)
	{
		return parts[part];
	}

	/**
	 * Converts through ReaderUtil.parseIntOrZero; an index past the parts throws as with any array
	 * access.
	 */
	public int getInt(int part)
	{
		return ReaderUtil.parseIntOrZero(parts[part]);
	}
}
