package com.calrovio.epub.lib.callbacks;

/**
 * 가시성 리스너
 */
public interface VisibilityListener {
    /**
     * 가시성 설정
     * @param isVisible 표시 여부
     */
    void setVisible(boolean isVisible);
}
