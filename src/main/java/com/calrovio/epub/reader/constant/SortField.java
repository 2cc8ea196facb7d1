/*
 * The ordinals are NAME 0, DATE 1 and SIZE 2, so any new key has to go at the end.
 */
package com.calrovio.epub.reader.constant;

/**
 * Sort key of the import file lists. The ordinal is what PreferenceStore stores, so the order of
 * the constants must not change.
 */
public enum SortField
{
	NAME,
	DATE,
	SIZE
}
