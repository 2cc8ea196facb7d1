/*
 * Maps a file name to one of the supported book formats by its extension. Each format carries the
 * extension and the MIME type used for it.
 */
package com.calrovio.epub.reader.file;

import java.util.Locale;

public enum BookFormat
{
	INVALID("", ""),
	PDF(".pdf", "application/pdf"),
	EPUB(".epub", "application/epub+zip"),
	TXT(".txt", "text/plain");

	public final String extension;
	public final String mimeType;

	private BookFormat(String strExt, String strMime)
	{
		extension = strExt;
		mimeType = strMime;
	}

	public static final BookFormat fromName(String name)
	{
		BookFormat[] types;
		BookFormat entry = BookFormat.INVALID;
		boolean found = false;

		if (name != null)
		{
			name = name.toLowerCase(Locale.getDefault());
			types = BookFormat.values();

			for (BookFormat item : types)
			{
				// The extension may appear anywhere in the lowercased name but needs at least one
				// character before it, so ".pdf" alone stays INVALID. The first format in
				// declaration order wins: "My.Book.EPUB" matches EPUB at index 7, and "a.pdf.txt"
				// yields PDF.
				if (name.indexOf(item.extension) > 0)
				{
					entry = item;
					found = true;
					break;
				}
			}
		}

		if (!found)
		{
			entry = BookFormat.INVALID;
		}

		return entry;
	}
}
