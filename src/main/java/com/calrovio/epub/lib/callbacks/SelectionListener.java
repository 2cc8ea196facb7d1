package com.calrovio.epub.lib.callbacks;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 텍스트 선택 리스너
 */
public interface SelectionListener {
    /**
     * 텍스트 선택 시 호출
     * @param point 터치 좌표
     * @param pageIndex 페이지 인덱스
     * @param selectedText 선택된 텍스트
     * @param side 페이지 방향
     */
    void onSelect(Point point, int pageIndex, String selectedText, String side);

    /**
     * 텍스트 선택 범위 확정 시 호출
     * @param point 터치 좌표
     * @param rect 선택 영역
     * @param pageIndex 페이지 인덱스
     * @param selectedText 선택된 텍스트
     * @param side 페이지 방향
     */
    void onSelectRange(Point point, Rect rect, int pageIndex, String selectedText, String side);
}
