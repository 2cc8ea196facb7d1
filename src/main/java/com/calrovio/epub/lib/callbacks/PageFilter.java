package com.calrovio.epub.lib.callbacks;

/**
 * 페이지 필터 리스너
 */
public interface PageFilter {
    /**
     * 페이지 수락 판정
     * @param pageIndex 페이지 인덱스
     * @return 페이지 표시 여부
     */
    boolean accept(int pageIndex);
}
