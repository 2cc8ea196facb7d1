/*
 * The one shape kind the highlight view draws: the spoken TtsText with its path, filled in a fixed
 * color.
 */
package com.calrovio.epub.reader.epub.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.calrovio.epub.reader.custom.PathShape;
import com.calrovio.epub.reader.epub.data.TtsText;

final class TtsHighlight implements PathShape {
  
  private static final int HIGHLIGHT_COLOR = Color.parseColor("#4D4E8CFF");
  TtsText text;
  Path path;
  
  @Override
  public Path getPath() {
    return path;
  }

  /**
   * Overwrites the shared paint's state; setFlags replaces all earlier flags, leaving
   * anti-aliasing alone.
   */
  @Override
  public void applyPaint(Paint paint) {
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(HIGHLIGHT_COLOR);
  }
}
