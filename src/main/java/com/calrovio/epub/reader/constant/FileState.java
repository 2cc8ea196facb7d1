/*
 * The ordinals run from 0 for ABLE to 3 for IN_PROGRESS, so any new state has to be appended at
 * the end.
 */
package com.calrovio.epub.reader.constant;

/**
 * State of an entry in the font and book file lists. The ordinal is parcelled and stored, so the
 * order of the constants must not change.
 */
public enum FileState
{
	ABLE,
	DONE,
	UNABLE,
	IN_PROGRESS
}
