/*
 * Carries a pending jump to the reader across an Android Parcel. It is built from a result intent
 * or read back from a Parcel, and written out field by field. The Parcel constructor and
 * writeToParcel must keep the same order, three ints then seven strings, or every later field
 * shifts.
 */
package com.calrovio.epub.reader.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrovio.epub.reader.util.ReaderUtil;

/**
 * A jump the reader has still to perform once its page is loaded: the list it came from (kind,
 * type), the spine, and the bookmark or pen that identifies the place.
 */
public class PendingLoad implements Parcelable {
  /**
   * Android requires this static CREATOR field for any Parcelable to be rebuilt from a Parcel.
   */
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

  /** A jump picked in the table of contents: the result intent of TocList and the tab it came from. */
  public PendingLoad(Intent data, int kind) {
    this.kind = kind;
    // A missing extra leaves spine 0.
    spineIndex = data.getIntExtra("intent_now_spine_index", 0);
    title = ReaderUtil.defaultIfBlank(data.getStringExtra("intent_now_fragment_id"), "");
    anchor = ReaderUtil.defaultIfBlank(data.getStringExtra("intent_src"), "");
    bookMarkDate = ReaderUtil.defaultIfBlank(data.getStringExtra("intent_now_book_mark_date"), "");
    penDate = ReaderUtil.defaultIfBlank(data.getStringExtra("intent_now_pen_date"), "");
    // date and text repeat the bookmark and pen dates, so code that reads either pair sees the
    // same values.
    date = bookMarkDate;
    text = penDate;
  }

  PendingLoad(Parcel in) {
    kind = in.readInt();
    type = in.readInt();
    spineIndex = in.readInt();
    // A string written as null is read back as null, so these fields can be null after
    // unparcelling despite their empty defaults.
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
