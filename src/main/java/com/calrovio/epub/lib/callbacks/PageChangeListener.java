package com.calrovio.epub.lib.callbacks;

/**
 * 페이지 변경 리스너
 */
public interface PageChangeListener {
    /**
     * 현재 페이지 변경 시 호출
     * @param currentPage 변경 된 현재 페이지
     */
    void onPageChanged(int currentPage);

    /**
     * 페이지 범위 변경 시 호출
     * @param startPage 범위 변경 시작 페이지
     * @param endPage 범위 변경 끝 페이지
     */
    void onPageRangeChanged(int startPage, int endPage);
}
