/*
 * A Parcelable file-list entry holding state, order, kind, name, path, size, modification time and
 * visibility, with a factory for comparators that sort such entries.
 */
package com.calrovio.epub.reader.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.constant.SortField;
import com.calrovio.epub.reader.constant.SortOrder;

import java.util.Comparator;

public class BookInfo implements Parcelable {
	public FileState state = FileState.ABLE;
	public int order = 0;
	public FileEntryType kind = FileEntryType.FILE;
	public String name = "";
	public String path = "";
	public long size = 0;
	public long modified = 0;
	public boolean visible = true;
	
	public static Comparator createComparator(SortField field, SortOrder order) {
		return new FileEntryComparator(order, field);
	}
	
	public BookInfo(){
		state = FileState.ABLE;
		order = 0;
		kind = FileEntryType.FILE;
		name = "";
		path = "";
		size = 0;
		modified = 0;
		visible = true;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Enums travel as ordinals,
	 * so reordering FileState or FileEntryType constants changes the meaning of parcels already
	 * written, and an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
	 */
	public BookInfo(Parcel in){
		this.state = FileState.values()[in.readInt()];
		this.order = in.readInt();
		this.kind = FileEntryType.values()[in.readInt()];
		this.name = in.readString();
		this.path = in.readString();
		this.size = in.readLong();
		this.modified = in.readLong();
		this.visible = (in.readInt() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.state.ordinal());
		dest.writeInt(this.order);
		dest.writeInt(this.kind.ordinal());
		dest.writeString(this.name);
		dest.writeString(this.path);
		dest.writeLong(this.size);
		dest.writeLong(this.modified);
		// visible is written as 1 or 0, and the reading constructor treats any non-zero value as
		// true.
		dest.writeInt((this.visible ? 1 : 0));
	}
	
	public static final Parcelable.Creator CREATOR = new FileEntryCreator();
}
