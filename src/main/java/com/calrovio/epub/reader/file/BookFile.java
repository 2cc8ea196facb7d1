/*
 * Holds one row of the file list as plain public fields with no behaviour. Strings start empty,
 * the format starts INVALID and the encoding UNKNOWN, so a row that was never filled still holds
 * no nulls.
 */
package com.calrovio.epub.reader.file;

import com.calrovio.epub.reader.txt.TextEncoding;

/**
 * A row of EXTERNAL_BOOK_FILE_LIST: a file or folder of the book import list.
 */
public class BookFile {
	public int selectState = 0;
	public int depth = 0;
	public int rootDir = 0;
	public int isDirectory = 0;
	public String filePath = "";
	public String fileName = "";
	public String bookId = "";
	public String fileSize = "";
	public String fileDate = "";
	public BookFormat fileType = BookFormat.INVALID;
	public TextEncoding fileEncoding = TextEncoding.UNKNOWN;
	public int alreadyImported = 0;
	public int canRead = 0;
}
