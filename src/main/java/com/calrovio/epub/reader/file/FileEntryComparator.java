/*
 * Orders BookInfo entries for the file list by kind first, then by name, date or size in the
 * chosen direction.
 */
package com.calrovio.epub.reader.file;

import com.calrovio.epub.reader.constant.SortField;
import com.calrovio.epub.reader.constant.SortOrder;

import java.util.Comparator;

final class FileEntryComparator implements Comparator
{
	FileEntryComparator (final SortOrder ord, final SortField fld)
	{
		sortOrder = ord;
		sortField = fld;
	}

	final SortOrder sortOrder;
	final SortField sortField;
	
	public int compareEntries (BookInfo a, BookInfo b)
	{
		int n = 0;
		
		if (a.kind != b.kind)
		{
			// Kind ordinal decides first and ignores sortOrder, so a lower kind ordinal sorts
			// earlier even in descending order.
			n = (a.kind.ordinal () - b.kind.ordinal ());
		}
		else
		{
			// Swapping the operands reverses every field comparison below for any order other than
			// ASC; an unmatched sortField leaves n at 0.
			if (sortOrder != SortOrder.ASC)
			{
				final BookInfo buf = a;
				a = b;
				b = buf;
			}

			if (sortField == SortField.NAME)
			{
				n = a.path.compareToIgnoreCase (b.path);
			}
			else if (sortField == SortField.DATE)
			{
				// compare without subtracting, so large differences keep their sign
				n = (a.modified < b.modified) ? -1 : ((a.modified == b.modified) ? 0 : 1);
			}
			else if (sortField == SortField.SIZE)
			{
				n = (a.size < b.size) ? -1 : ((a.size == b.size) ? 0 : 1);
			}
		}
		
		return n;
	}

	/**
	 * This is the raw Comparator entry point; arguments that are not BookInfo throw
	 * ClassCastException.
	 */
	public int compare (Object a, Object b)
	{
		return compareEntries ((BookInfo)a, (BookInfo)b);
	}
}
