package com.calrovio.epub.lib.callbacks;

/**
 * 줌 리스너
 */
public interface ZoomListener {
    /**
     * 줌 영역 설정
     * @param imagePath 줌 할 이미지 경로
     * @param left 줌 영역 좌측
     * @param top 줌 영역 상단
     * @param right 줌 영역 우측
     * @param bottom 줌 영역 하단
     */
    void onZoomRegion(String imagePath, int left, int top, int right, int bottom);

    /**
     * 줌 변경
     * @param zoomLevel 줌 레벨
     */
    void onZoomChanged(float zoomLevel);

    /**
     * 줌 초기화
     */
    void onZoomReset();
}
