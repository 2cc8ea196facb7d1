/*
 * Rebuilds BookInfo objects from a Parcel through BookInfo's Parcel constructor; newArray returns
 * an array of nulls.
 */
package com.calrovio.epub.reader.file;

import android.os.Parcel;
import android.os.Parcelable;

final class FileEntryCreator implements Parcelable.Creator<BookInfo>
{
	public BookInfo createFromParcel (final Parcel source)
	{
		return new BookInfo (source);
	}
		
	public BookInfo [] newArray (final int size)
	{
		return new BookInfo [size];
	}
}
