package com.calrovio.epub.lib.callbacks;

/**
 * 하이라이트 적용 리스너
 */
public interface HighlightListener {
    /**
     * 하이라이트 적용 시 호출
     * @param startIndex 시작 위치
     * @param endIndex 끝 위치
     * @param text 하이라이트 텍스트
     */
    void onHighlight(int startIndex, int endIndex, String text);
}
