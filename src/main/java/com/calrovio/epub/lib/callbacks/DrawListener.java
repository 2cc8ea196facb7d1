package com.calrovio.epub.lib.callbacks;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 그리기 리스너
 */
public interface DrawListener {
    /**
     * 드로잉 추가
     * @param point 그리기 좌표
     * @param rect 영역
     * @param text 텍스트
     */
    void onDraw(Point point, Rect rect, String text);

    /**
     * 드로잉 제거
     */
    void clearDraw();
}
