/*
 * The kinds of rows in the file list: the parent-directory entry, a subdirectory, or a file.
 */
package com.calrovio.epub.reader.file;

public enum FileEntryType
{
	PARENT_DIR,
	CHILD_DIR,
	FILE
}
