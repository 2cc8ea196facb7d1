/*
 * ASC is ordinal 0 and DESC is 1, so a stored 1 reads back as descending.
 */
package com.calrovio.epub.reader.constant;

/**
 * Direction of the import file list sort. The ordinal is parcelled and stored, so the order of the
 * constants must not change.
 */
public enum SortOrder
{
	ASC,
	DESC
}
