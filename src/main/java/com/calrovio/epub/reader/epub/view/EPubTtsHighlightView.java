/*
 * Draws highlights over the text being spoken, for one page or for a left and right pair.
 * setTtsTextInfo replaces any shape with one built from a TtsText, and setPageInfo records each
 * side's bounds and scroll offset. onDraw paints each page with only the highlights whose page
 * index matches, shifted by that page's offset and clipped to its bounds. scheduleRedraw and
 * setPageInfoWithHandler post their work 30 ms later on a Handler bound to the thread that built
 * the view.
 */
package com.calrovio.epub.reader.epub.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;

import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.reader.custom.PathOverlayView;
import com.calrovio.epub.reader.custom.PathShape;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.epub.data.TtsText;

import java.util.ArrayList;
import java.util.EnumMap;

public final class EPubTtsHighlightView extends PathOverlayView {
  // 1 = single page, 2 = left and right pages
  private int pageMode = 1;
  /**
   * Holds the last PageInfo for each side; entries are only ever replaced, so a side keeps its old
   * info until a new one arrives.
   */
  private EnumMap<PageSide, PageInfo> pageInfos
      = new EnumMap<PageSide, PageInfo>(PageSide.class);
  
  private Handler handler = new Handler();

  public EPubTtsHighlightView(Context context) {
    this(context, null);
  }

  public EPubTtsHighlightView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * A missing side draws nothing; bounds must be set. Drawing moves the origin to the bounds'
   * top-left, clips to the bounds' size and shifts each path back by the page offset. For example,
   * with bounds.left 100 and offsetX 40, a shape at content x 60 lands at view x 120.
   */
  private void drawPage(Canvas canvas, PageInfo pageInfo) {
    if (pageInfo != null) {
      Rect clipRect = new Rect(0, 0, pageInfo.bounds.width(), pageInfo.bounds.height());
      canvas.save();
      canvas.translate(pageInfo.bounds.left, pageInfo.bounds.top);
      canvas.clipRect(clipRect);
      for (PathShape shape : (ArrayList<PathShape>) shapes) {
        if ((shape instanceof TtsHighlight)) {
          if (((TtsHighlight)shape).text.pageIndex == pageInfo.pageIndex) {
            shape.applyPaint(paint);
            // Works on a copy so the offset never moves the stored path across redraws.
            Path path = new Path(shape.getPath());
            path.offset(-pageInfo.offsetX, -pageInfo.offsetY);
            canvas.drawPath(path, paint);
          }
        }
      }
      canvas.restore();
    }
  }

  /**
   * Outside adds are dropped; setTtsTextInfo goes through super.addShape and is the only way in.
   */
  @Override
  public void addShape(PathShape shape) {
    // shapes are only set through setTtsTextInfo
  }
  
  /**
   * Clears every highlight 30 ms later through HighlightRefresher.
   */
  public void scheduleRedraw() {
    handler.postDelayed(new HighlightRefresher(this, this), 30);    
  }

  @Override
  protected void invalidateShape(PathShape shape) {
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // pageMode follows the side of the last setPageInfo call: LEFT or RIGHT gives 2, SINGLE gives
    // 1.
    if (pageMode == 2) {
      drawPage(canvas, pageInfos.get(PageSide.LEFT));
      drawPage(canvas, pageInfos.get(PageSide.RIGHT));
    } else {
      drawPage(canvas, pageInfos.get(PageSide.SINGLE));
    }
  }
  
  public void setPageInfo(PageInfo pageInfo) {
    if (pageInfo != null) {
      if (pageInfo.pageSide == PageSide.SINGLE) {
        pageMode = 1;
      } else {
        pageMode = 2;
      }
      pageInfos.put(pageInfo.pageSide, pageInfo);
      // Invalidates only this page's bounds, the area it draws into.
      invalidate(pageInfo.bounds);
    }
  }
  
  public void setPageInfoWithHandler(PageInfo pageInfo) {
    handler.postDelayed(new PageInfoPoster(this, this, pageInfo), 30);    
  }
  
  /**
   * Each rect grows by density times 2 on every side; at density 3, a 10 by 20 rect becomes 22 by
   * 32. All rects join into one path, which is filled as one shape.
   */
  public void setTtsTextInfo(TtsText ttsText) {
    shapes.clear();
    final TtsHighlight highlight = new TtsHighlight();
    highlight.text = ttsText;
    float offset = density * 2.0f;
    Path path = new Path();
    for (Rect rt : ttsText.rects) {
      RectF rect = new RectF(rt);
      rect.left -= offset;
      rect.top -= offset;
      rect.right += offset;
      rect.bottom += offset;
      path.addRect(rect, Path.Direction.CW);
    }
    highlight.path = path;
    super.addShape(highlight);
  }
}
