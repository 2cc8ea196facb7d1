package com.calrovio.epub.lib.callbacks;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 터치 이벤트 리스너
 */
public interface TouchListener {
    /**
     * 터치 이벤트 발생 시 호출
     * @param point 터치 좌표
     * @param rect 영역
     * @param action 터치 액션
     * @param tag 태그 정보
     */
    void onTouch(Point point, Rect rect, int action, String tag);
}
