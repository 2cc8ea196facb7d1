/*
 * The Parcelable creator for ContentItem: it builds an item through its Parcel constructor and
 * makes empty arrays of a given size; the raw interface methods forward to the typed ones.
 */
package com.calrovio.epub.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ContentItemCreator implements Parcelable.Creator {
  public ContentItem create(Parcel in) {
    return new ContentItem(in);
  }
  public ContentItem[] createArray(int size) {
    return new ContentItem[size];
  }

  @Override
  public Object createFromParcel(Parcel in) {
    return create(in);
  }

  @Override
  public Object[] newArray(int size) {
    return createArray(size);
  }
}
