package com.calrovio.epub.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A jump the reader has still to perform once its page is loaded: the list it came from (kind,
 * type), the spine, and the bookmark or pen that identifies the place.
 */
public class PendingLoad implements Parcelable {
  public static final Parcelable.Creator CREATOR = new ItemCreator();

  public int kind;
  public int type;
  public int spineIndex;
  public String title = "";
  public String text = "";
  public String date = "";
  public String anchor = "";
  public String anchorText = "";
  public String bookMarkDate = "";
  public String penDate = "";

  public PendingLoad() {
  }

  PendingLoad(Parcel in) {
    kind = in.readInt();
    type = in.readInt();
    spineIndex = in.readInt();
    title = in.readString();
    text = in.readString();
    date = in.readString();
    anchor = in.readString();
    anchorText = in.readString();
    bookMarkDate = in.readString();
    penDate = in.readString();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(kind);
    out.writeInt(type);
    out.writeInt(spineIndex);
    out.writeString(title);
    out.writeString(text);
    out.writeString(date);
    out.writeString(anchor);
    out.writeString(anchorText);
    out.writeString(bookMarkDate);
    out.writeString(penDate);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
