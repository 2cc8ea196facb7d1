/*
 * Holds four page margins read from a text record, plus a flag telling whether any margin was
 * parsed.
 */
package com.calrovio.epub.reader.model;

import android.content.Context;

import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.DeviceUtils;

public class MarginStyle {
  public boolean enabled = false;

  /**
   * Reads the first row of newMargin as left, top, right and bottom. An empty record returns with
   * the margins and enabled unchanged. Each part goes through dpToPx, is scaled by pxToDp of
   * density and is truncated to int. The locals are copied to the fields only after all four parts
   * are read, so a throw while reading leaves the old margins.
   */
  public void parse(String newMargin, Context context, float density) {
    int left = marginLeft;
    int top = marginTop;
    int right = marginRight;
    int bottom = marginBottom;

    RecordList params = new RecordList(newMargin);
    if (params.getSize() == 0) {
      return;
    }
    float dpPerPx = DeviceUtils.pxToDp(density, context);
    // Once set, enabled is never cleared by a later parse.
    enabled = true;
    left = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(0), context) * dpPerPx);
    top = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(1), context) * dpPerPx);
    right = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(2), context) * dpPerPx);
    bottom = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(3), context) * dpPerPx);

    marginLeft = left;
    marginTop = top;
    marginRight = right;
    marginBottom = bottom;
  }

  public int marginLeft = 0;
  public int marginTop = 0;
  public int marginRight = 0;
  public int marginBottom = 0;
}
