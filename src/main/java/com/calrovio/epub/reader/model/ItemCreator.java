/*
 * The Parcelable creator for PendingLoad: it reads one through its Parcel constructor, and the
 * untyped createFromParcel and newArray forward to create and createArray.
 */
package com.calrovio.epub.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ItemCreator implements Parcelable.Creator {
  public PendingLoad create(Parcel in) {
    return new PendingLoad(in);
  }
  public PendingLoad[] createArray(int size) {
    return new PendingLoad[size];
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
