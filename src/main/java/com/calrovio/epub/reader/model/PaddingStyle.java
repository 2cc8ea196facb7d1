/*
 * Holds four page paddings read from a text record; all are zero until a non-empty record is
 * parsed.
 */
package com.calrovio.epub.reader.model;

import android.content.Context;

import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.DeviceUtils;

public class PaddingStyle {
  /**
   * Reads the first row of newPadding as left, top, right and bottom. An empty record returns with
   * the fields unchanged. Each part goes through dpToPx, is scaled by pxToDp of density and is
   * truncated toward zero. All four fields are assigned together at the end, so a throw partway
   * through leaves the old paddings.
   */
  public void parsePadding(String newPadding, Context context, float density) {
    int left = paddingLeft;
    int top = paddingTop;
    int right = paddingRight;
    int bottom = paddingBottom;

    RecordList params = new RecordList(newPadding);
    if (params.getSize() == 0) {
      return;
    }
    float dpPerPx = DeviceUtils.pxToDp(density, context);
    left = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(0), context) * dpPerPx);
    top = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(1), context) * dpPerPx);
    right = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(2), context) * dpPerPx);
    bottom = (int)(DeviceUtils.dpToPx(params.getRow(0).getPart(3), context) * dpPerPx);

    paddingLeft = left;
    paddingTop = top;
    paddingRight = right;
    paddingBottom = bottom;
  }

  public int paddingLeft = 0;
  public int paddingTop = 0;
  public int paddingRight = 0;
  public int paddingBottom = 0;
}
